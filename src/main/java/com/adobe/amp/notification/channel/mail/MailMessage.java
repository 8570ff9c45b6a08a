/*
 * Holds a notification with its recipients, subject and optional sender, and builds a JavaMail
 * SMTP message from it on demand. The sender is the override if it is non-blank, else the
 * configured default from-address if that is non-blank, else the configured user name. The
 * charset, when set, is appended to the content type, and the default notification subject is used
 * when no subject is given. Without a notification, getMailMessage returns null instead of a
 * message.
 */
package com.adobe.amp.notification.channel.mail;

import com.adobe.amp.spi.notification.NotificationMessage;
import com.sun.mail.smtp.SMTPMessage;

import java.util.Date;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailMessage {

	private NotificationMessage message;
	private List<String> emails;
	private String subject;
	private String from;
	public MailMessage() {

	}

	public MailMessage(NotificationMessage message, List<String> emails) {
		this.message = message;	
		this.emails = emails;
	}
	public MailMessage(NotificationMessage message, List<String> emails, String subject) {
		this(message, emails);
		this.subject = subject;
	}

	/**
	 * Returns the <code>javax.mail.Message</code> for JavaMail to send.
	 */
	public Message getMailMessage(Session session, MailSettings mailSettings) throws MessagingException {
		if(message != null){
			String contentType = mailSettings.contentType;
			if(mailSettings.charset != null){
				// For example, a content type "text/html" with charset "UTF-8" becomes
				// "text/html;charset=UTF-8".
				contentType = mailSettings.contentType+";charset="+mailSettings.charset;			
			}

			SMTPMessage message = new SMTPMessage(session);
			
			String defaultFromAddress = mailSettings.getMailConfig().getDefaultFromEmailAddress();
			String fromEmailId = defaultFromAddress != null && defaultFromAddress.trim().length() > 0 ?
					defaultFromAddress:mailSettings.getMailConfig().getUserName();
			if (from != null && !from.trim().isEmpty()) {
				fromEmailId = from;
			}
			// Parsing is non-strict, and only the first address parsed from the sender string is
			// used.
			InternetAddress[] fromAddress = InternetAddress.parse(fromEmailId,false);
			
			message.setFrom(fromAddress[0]);
			if(emails != null){
				Address[] toAddresses = getToAddresses();
				// getToAddresses returns null both for an empty list and for an unparsable one;
				// only the non-empty case is treated as an error. A null list skips setting
				// recipients entirely.
				if(toAddresses == null && !emails.isEmpty()){
					throw new AddressException("Unparsable recipient list");
				}
				message.setRecipients(Message.RecipientType.TO,toAddresses);
			}
			if(subject == null){
				message.setSubject(MailChannelProvider.DEFAULT_NOTIFICATION_MAIL_SUBJECT);	
			}else{
				message.setSubject(subject);	
			}
			message.setSentDate(new Date());
			message.setContent(this.message.getContent(), contentType);	
			message.saveChanges();
			return message;
		}
		return null;
	}

	public Address[] getToAddresses() {
		InternetAddress[] address = null;
		if(emails!= null){
			StringBuilder emailStr = new StringBuilder();
			// Joins the entries with commas into one string so that the whole list is parsed in a
			// single call.
			for(String email:emails){
				emailStr.append(email);
				emailStr.append(",");
			}
			String mailString = emailStr.toString();
			// An empty list produces an empty string, so no parse happens and null is returned.
			if(mailString.trim().length() > 0){
				mailString.subSequence(0, mailString.length()-1);
				try {
					address = InternetAddress.parse(mailString);
				} catch (AddressException e) {
					// unparsable addresses leave the result null
				}
			}

		}
			return address;
	}

	public NotificationMessage getMessage() {
		return message;
	}

	public void setMessage(NotificationMessage message) {
		this.message = message;
	}

	public List<String> getEmails() {
		return emails;
	}

	public void setEmails(List<String> emails) {
		this.emails = emails;
	}


	/**
	 * The sender, in place of the default sender of the mail settings; null for that one.
	 */
	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

}
