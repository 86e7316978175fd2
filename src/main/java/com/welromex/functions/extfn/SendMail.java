/*
 * Sends an email described by a configuration map, with a subject, body content and optional
 * attachment maps, and returns true once sending has not thrown. Options are read from the map by
 * key and type-checked through checkMailProperty. Addresses are parsed into InternetAddress
 * objects and attachments become MIME body parts. All of these are handed to a Mailer2 that is
 * built from the server, port and credentials. Most failures surface as XPathException with code
 * SXJE0051, and sending failures use SXJE0052.
 */
package com.welromex.functions.extfn;

import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.ma.map.MapItem;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

public class SendMail extends SystemFunction {

    /**
     * Get the intrinsic properties of the function
     *
     * @param arguments the function-calls arguments
     * @return the properties of the function
     */
    @Override
    public int getSpecialProperties(Expression[] arguments) {
        // Zero claims no special properties for calls to this function.
        return 0;
    }

    /**
     * Looks up keyStr in the map, grounds the value and checks it against expectedType. Any
     * exception in the try block is caught, including the type-mismatch error built there. With a
     * null errorMessage the method returns null, and callers treat that as the option not being
     * given. Otherwise it throws a new XPathException carrying the caller's message.
     */
    private static GroundedValue checkMailProperty(XPathContext context,
                                                   MapItem emailConfigMap, String keyStr, String errorMessage, SequenceType expectedType)
            throws XPathException {
        try {
            Sequence sequence = emailConfigMap.get(new StringValue(keyStr));
            GroundedValue groundedValue = SequenceTool.toGroundedValue(sequence);
            if (!expectedType.matches(groundedValue, context.getConfiguration().getTypeHierarchy())) {
                throw new XPathException("saxon:send-mail error: Invalid type for email configuration option " + keyStr, "SXJE0051", context);
            } else {
                return groundedValue;
            }
        } catch (Exception e) {
            if (errorMessage == null) {
                return null;
            } else {
                throw new XPathException(errorMessage);
            }
        }
    }

    /**
     * The string value of an optional option, or null when it is absent.
     */
    private static String optionalString(GroundedValue value) throws XPathException {
        return value == null ? null : value.getStringValue();
    }

    /**
     * In the "N <A>" form, the trimmed text before "<" is the personal name (empty in "<A>"). The
     * text after it minus its last character is the address, so "N <A>" gives "N" and "A".
     */
    private static InternetAddress parseInternetAddress(String addrStr, XPathContext context)
            throws XPathException {
        if (addrStr.contains("<")) {
            String[] splitStr = addrStr.split("<");
            String personalName = splitStr[0].trim();
            String address = splitStr[1].substring(0, splitStr[1].length() - 1);
            try {
                return new InternetAddress(address, personalName);
            } catch (UnsupportedEncodingException e) {
                throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJE0051", context);
            }
        }
        try {
            // Without "<", the whole string is parsed as a bare address. A malformed address
            // becomes SXJE0051.
            return new InternetAddress(addrStr);
        } catch (AddressException e) {
            throw new XPathException("saxon:send-mail error:" + e.getMessage(), "SXJE0051", context);
        }
    }

    /**
     * Each item's string value is parsed in input order. Any failure is wrapped again, so its
     * message nests inside "sendMail Error:". An empty sequence gives an empty array.
     */
    private static InternetAddress[] createRecipients(Sequence seq, XPathContext context) throws XPathException {
        SequenceIterator iter = seq.iterate();
        Item item;
        List<InternetAddress> recipient = new ArrayList<InternetAddress>();
        while ((item = iter.next()) != null) {
            try {
                recipient.add(parseInternetAddress(item.getStringValue(), context));
            } catch (Exception e) {
                throw new XPathException("sendMail Error:" + e.getMessage(), "SXJE0051", context);
            }
        }
        return recipient.toArray(new InternetAddress[recipient.size()]);
    }

    /**
     * An attachment must be a map with exactly three entries: setfilename, mimeType and one
     * content key. The content keys are tried in the order contentFromFile, contentFromURI,
     * stringContent, and the first one present is used. A map of any other size, or a three-entry
     * map with none of these content keys, ends in the "Invalid number of arguments" error.
     */
    private static BodyPart createAttachment(XPathContext context, Item item) throws XPathException, MessagingException {
        if (item instanceof MapItem) {
            MapItem mapItem = (MapItem) item;
            BodyPart attachment = new MimeBodyPart();
            if (mapItem.size() == 3) {
                GroundedValue setFileName = checkMailProperty(context, mapItem, "setfilename", null,
                        SequenceType.SINGLE_STRING);
                GroundedValue mimeTypeOption = checkMailProperty(context, mapItem, "mimeType", null,
                        SequenceType.SINGLE_STRING);
                if (setFileName == null || mimeTypeOption == null) {
                    throw new XPathException("Attachment map needs setfilename and mimeType", "SXJE0051", context);
                }
                attachment.setFileName(setFileName.getStringValue());
                String mimeType = mimeTypeOption.getStringValue();
                // Only one of the content options is present; the absent ones yield null
                GroundedValue contentOption = checkMailProperty(context, mapItem, "contentFromFile", null,
                        SequenceType.SINGLE_STRING);
                String contentValue = contentOption == null ? null : contentOption.getStringValue();
                if (contentValue != null) {
                    // The contentFromFile value is used as a file path for the data source.
                    DataSource source = new FileDataSource(contentValue);
                    attachment.setDataHandler(new DataHandler(source));
                    attachment.setHeader("Content-Type", mimeType);
                    return attachment;
                }
                contentOption = checkMailProperty(context, mapItem, "contentFromURI", null,
                        SequenceType.SINGLE_STRING);
                contentValue = contentOption == null ? null : contentOption.getStringValue();
                if (contentValue != null) {
                    URL uri;
                    try {
                        // The value must parse as a java.net.URL. Otherwise it fails with
                        // SXJE0051.
                        uri = new URL(contentValue);
                    } catch (MalformedURLException e) {
                        throw new XPathException("Error in attachment value cotnentFromURL: " + e.getMessage(), "SXJE0051", context);
                    }
                    attachment.setDataHandler(new DataHandler(uri));
                    attachment.setHeader("Content-Type", mimeType);
                    return attachment;
                }
                contentOption = checkMailProperty(context, mapItem, "stringContent", null,
                        SequenceType.SINGLE_STRING);
                contentValue = contentOption == null ? null : contentOption.getStringValue();
                if (contentValue != null) {
                    // For stringContent the text is set directly, and the mimeType value is not
                    // applied as a header.
                    attachment.setText(contentValue);
                    return attachment;
                }
            }
            throw new XPathException("Invalid number of arguments  for attachment map", "SXJE0051", context);
        } else {
            throw new XPathException("saxon:send-mail error: Invalid attachment type ", "SXJE0051", context);
        }
    }

    /**
     * Evaluate expression
     *
     * @param context        the dynamic evaluation context
     * @param arguments      the actual arguments to be supplied
     * @return the result of the function
     * @throws net.sf.saxon.trans.XPathException
     *          if a dynamic error occurs during the evaluation of the
     *          expression
     */

    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // The arguments are, in order, the configuration map, the subject, the body content and,
        // optionally, a sequence of attachment maps.
        String subjectArg = arguments[1].head().getStringValue();
        Item contentItem = arguments[2].head();
        MapItem emailConfigMap = (MapItem) arguments[0].head();
        String subject = "";
        // smtp-server is required. A missing or non-string value throws the given message instead
        // of returning null.
        String server = checkMailProperty(context, emailConfigMap, "smtp-server", "Error: SMTP server name not set",
                SequenceType.SINGLE_STRING).getStringValue();
        String sender = optionalString(checkMailProperty(context, emailConfigMap, "from", null,
                SequenceType.SINGLE_STRING));
        String username = optionalString(checkMailProperty(context, emailConfigMap, "username", null,
                SequenceType.SINGLE_STRING));
        String password = optionalString(checkMailProperty(context, emailConfigMap, "password", null,
                SequenceType.SINGLE_STRING));
        String realName = optionalString(checkMailProperty(context, emailConfigMap, "realname", null,
                SequenceType.SINGLE_STRING));
        // "to" is the only required recipient list. "cc" and "bcc" below are optional.
        Sequence toSeq = checkMailProperty(context, emailConfigMap, "to", "Error: No toRecipient(s) found",
                SequenceType.STRING_SEQUENCE);
        Sequence ccSeq = checkMailProperty(context, emailConfigMap, "cc", null,
                SequenceType.STRING_SEQUENCE);
        Sequence bccSeq = checkMailProperty(context, emailConfigMap, "bcc", null,
                SequenceType.STRING_SEQUENCE);
        // The port defaults to 25 when the option is not given. It must be a string, so "587"
        // gives 587 and "abc" gives SXJE0051. An integer value fails the string type check,
        // checkMailProperty returns null, and the port becomes 25.
        int port;
        try {
            GroundedValue portValue = checkMailProperty(context, emailConfigMap, "port", null,
                    SequenceType.SINGLE_STRING);
            if (portValue == null) {
                port = 25;
            } else {
                port = Integer.parseInt(portValue.getStringValue());
            }
        } catch (NumberFormatException e) {
            throw new XPathException("saxon:send-mail: Invalid port number " + e.getMessage(), "SXJE0051", context);
        }
        boolean htmlOption;
        try {
            // Boolean.parseBoolean is true only for "true" in any letter case. An absent value or
            // any other text gives false.
            htmlOption = Boolean.parseBoolean(optionalString(checkMailProperty(context, emailConfigMap, "html", null,
                    SequenceType.SINGLE_STRING)));
        } catch (Exception e) {
            throw new XPathException("saxon:send-mail: html option must be true or false", "SXJE0051", context);
        }
        // Server, port and credentials go into the constructor. Sender, recipients and attachments
        // are added afterwards, before sendMail is called.
        Mailer2 mailer = new Mailer2(server, port, username, password);
        try {
            mailer.setSender(sender, realName);
        } catch (Exception ex) {
            throw new XPathException("saxon:send-mail error in sender details: " + ex.getMessage(), "SXJE0051", context);
        }
        mailer.addRecipients(Message.RecipientType.TO, createRecipients(toSeq, context));
        // The optional recipient lists are skipped when checkMailProperty returned null for them.
        if (ccSeq != null) {
            mailer.addRecipients(Message.RecipientType.CC, createRecipients(ccSeq, context));
        }
        if (bccSeq != null) {
            mailer.addRecipients(Message.RecipientType.BCC, createRecipients(bccSeq, context));
        }
        if (subjectArg != null) {
            subject = subjectArg;
        }
        // Attachments are read only when a fourth argument is supplied. Each item becomes one body
        // part, and a MessagingException becomes SXJE0051.
        if (arguments.length == 4) {
            Sequence attachments = arguments[3];
            SequenceIterator iter = attachments.iterate();
            Item item;
            while ((item = iter.next()) != null) {
                try {
                    mailer.addBodyPart(createAttachment(context, item));
                } catch (MessagingException e) {
                    throw new XPathException("Error in send-mail attachment(s): " + e.getMessage(), "SXJE0051", context);
                }
            }
        }
        // An atomic value is sent as its string value. A node is serialized with the html method
        // and indentation. Finding an element named html during the axis scan sets htmlOption.
        String content = "";
        if (contentItem instanceof AtomicValue) {
            content = contentItem.getStringValue();
        } else if (contentItem instanceof NodeInfo) {
            // Only the direct element children of the content node are scanned. For a document
            // node, that means only its root element.
            AxisIterator axisItr = ((NodeInfo) contentItem).iterateAxis(AxisInfo.CHILD, NodeKindTest.ELEMENT);
            NodeInfo nodei;
            while ((nodei = axisItr.next()) != null) {
                if (nodei.getLocalPart().equals("html")) {
                    htmlOption = true;
                }
            }
            StringWriter sw = new StringWriter();
            StreamResult sr = new StreamResult(sw);
            Properties props = new Properties();
            props.setProperty("method", "html");
            props.setProperty("indent", "yes");
            try {
                QueryResult.serialize((NodeInfo) contentItem, sr, props);
            } catch (XPathException err) {
                throw new XPathException("Serialization failed: " + err.getMessage(), "SXJE0051", context);
            }
            // Content that is neither an atomic value nor a node keeps the empty string as its
            // body.
            content = sw.toString();
        }
        try {
            // Any exception raised while sending is reported as SXJE0052.
            mailer.sendMail(subject, content);
        } catch (Exception err) {
            throw new XPathException("Send-mail authentication failure: " + err.getMessage(), "SXJE0052", context);
        }
        return BooleanValue.TRUE;
    }
}
