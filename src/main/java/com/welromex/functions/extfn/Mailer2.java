package com.welromex.functions.extfn;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Composes and sends one mail over SMTP with JavaMail: sender, recipients, a text body and any
 * attachments, authenticating when a user name is given.
 */
public class Mailer2 {

    private final Session session;
    private InternetAddress sender;
    /**
     * Recipient kinds keep the order in which they were first added, and each kind's list grows
     * across calls. Duplicate addresses are kept.
     */
    private final Map<Message.RecipientType, List<InternetAddress>> recipients =
            new LinkedHashMap<Message.RecipientType, List<InternetAddress>>();
    private final List<BodyPart> attachments = new ArrayList<BodyPart>();

    /**
     * Prepare a mail session on the given SMTP server and port; user and password may be null.
     */
    public Mailer2(String server, int port, String user, String password) {
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", server);
        props.setProperty("mail.smtp.port", Integer.toString(port));
        Authenticator authenticator = null;
        // Authentication is switched on only when a user is given. The password is then passed
        // through as it is, even when null.
        if (user != null) {
            props.setProperty("mail.smtp.auth", "true");
            authenticator = new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password);
                }
            };
        }
        session = Session.getInstance(props, authenticator);
    }

    /**
     * Set the sender's address and personal name (either may be null).
     */
    public void setSender(String address, String realName) throws Exception {
        // A null address clears the sender, and sendMail then sets no From header.
        sender = address == null ? null : new InternetAddress(address, realName);
    }

    /**
     * Add recipients of the given kind (to, cc or bcc).
     */
    public void addRecipients(Message.RecipientType type, InternetAddress[] addresses) {
        if (!recipients.containsKey(type)) {
            recipients.put(type, new ArrayList<InternetAddress>());
        }
        // List.of throws NullPointerException for a null array or a null address in it.
        recipients.get(type).addAll(List.of(addresses));
    }

    /**
     * Add an attachment, sent after the text of the mail.
     */
    public void addBodyPart(BodyPart part) {
        attachments.add(part);
    }

    /**
     * Send the mail with this subject and text content.
     */
    public void sendMail(String subject, String content) throws Exception {
        MimeMessage message = new MimeMessage(session);
        if (sender != null) {
            message.setFrom(sender);
        }
        for (Map.Entry<Message.RecipientType, List<InternetAddress>> entry : recipients.entrySet()) {
            message.addRecipients(entry.getKey(), entry.getValue().toArray(new InternetAddress[0]));
        }
        message.setSubject(subject);
        message.setSentDate(new Date());
        // With no attachments the mail is plain text. With any, it is a multipart: the text first,
        // then the attachments in the order they were added.
        if (attachments.isEmpty()) {
            message.setText(content);
        } else {
            MimeMultipart multipart = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            text.setText(content);
            multipart.addBodyPart(text);
            for (BodyPart part : attachments) {
                multipart.addBodyPart(part);
            }
            message.setContent(multipart);
        }
        // Sends with the session's host, port and authenticator. A failure to connect or deliver
        // propagates to the caller.
        Transport.send(message);
    }
}
