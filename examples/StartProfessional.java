import javax.xml.transform.TransformerFactory;

import com.welromex.config.ProfessionalConfiguration;
import com.welromex.config.ProfessionalTransformerFactory;

/**
 * Does the host's part of starting the professional edition: gets its TransformerFactory through
 * JAXP, prints the edition code of the factory's configuration and asks it to report its licence;
 * then makes the enterprise configuration by its class name and prints its edition code.
 */
public class StartProfessional {

    public static void main(String[] args) {
        // Naming the factory class makes JAXP build exactly that class, so the cast holds. The
        // null loader means the thread's context class loader is used to find it.
        ProfessionalTransformerFactory factory = (ProfessionalTransformerFactory) TransformerFactory.newInstance(
                "com.welromex.config.ProfessionalTransformerFactory", null);
        ProfessionalConfiguration config = (ProfessionalConfiguration) factory.getConfiguration();
        System.out.println("Edition: " + config.getEditionCode());
        config.displayLicenseMessage();
        System.out.println("Edition: " + ProfessionalConfiguration.makeProfessionalConfiguration(
                null, "com.welromex.config.EnterpriseConfiguration").getEditionCode());
    }
}
