/*
 * Writes user accounts through the inherited connector facade realConnection, turning UserAccount
 * fields into ConnId attributes of ObjectClass.ACCOUNT. addUser builds a full attribute set with
 * getAttributesForAdd and calls create. updateUser loads the stored account, and
 * getAttributesForUpdate and doDiff sort each field into additions, deletions or replacements,
 * which _updateUser sends in that order. Public operations and doSearch turn a ConnectorException
 * into a UserAccountException keeping only its message; the other protected helpers let it
 * propagate.
 */
package com.adobe.amp.userstore.impl;

import com.adobe.amp.spi.userstore.ReadWriteUserStore;
import com.adobe.amp.spi.userstore.UserStoreConfig;
import com.adobe.amp.spi.userstore.exceptions.UserAccountException;
import com.adobe.amp.spi.userstore.exceptions.UserStoreServiceException;
import com.adobe.amp.spi.userstore.model.AttributeMapping;
import com.adobe.amp.spi.userstore.model.UserAccount;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.identityconnectors.common.security.GuardedString;
import org.identityconnectors.framework.api.ConnectorFacade;
import org.identityconnectors.framework.common.exceptions.ConnectorException;
import org.identityconnectors.framework.common.objects.Attribute;
import org.identityconnectors.framework.common.objects.AttributeBuilder;
import org.identityconnectors.framework.common.objects.Name;
import org.identityconnectors.framework.common.objects.ObjectClass;
import org.identityconnectors.framework.common.objects.OperationOptions;
import org.identityconnectors.framework.common.objects.SearchResult;
import org.identityconnectors.framework.common.objects.Uid;
import org.identityconnectors.framework.common.objects.filter.Filter;

public class ReadWriteUserStoreImpl extends ReadOnlyUserStoreImpl implements ReadWriteUserStore {

	public ReadWriteUserStoreImpl(final String storeName, final UserStoreConfig config,
			final ConnectorFacade facade) throws UserStoreServiceException {
		super(storeName, config, facade);
	}

	/**
	 * The identifier is assigned by the connector: the value of the Uid that create returns is
	 * what the caller gets back.
	 */
	public String addUser(final UserAccount userAccount) throws UserAccountException {
		
		Set<Attribute> attributes = getAttributesForAdd(userAccount);
		try {
			Uid accountUid = realConnection.create(ObjectClass.ACCOUNT, attributes, null);
			return accountUid.getUidValue();
		}
		catch(ConnectorException e) {
			throw new UserAccountException(e.getMessage());
		}
	}

	/**
	 * Name, first name, last name and the enabled flag are added for every account; password,
	 * email, telephone and mobile only when non-null; roles only when the list has an entry, as
	 * one multi-valued attribute, so roles ["a","b"] give one attribute with two values.
	 */
	protected Set<Attribute> getAttributesForAdd(final UserAccount userAccount) {

		Set<Attribute> attributes = new HashSet<Attribute> ();
		final AttributeMapping accountMapping = getAttributeMapping();
				
		//Mandatory attributes
		attributes.add(new Name(userAccount.getUserName()));
		
		if(userAccount.getPassword() != null)
			attributes.add(
					AttributeBuilder.buildPassword(userAccount.getPassword().toCharArray()));
		
		attributes.add(
				AttributeBuilder.build(
						accountMapping.getFirstName(), userAccount.getFirstName()));
		attributes.add(
				AttributeBuilder.build(
						accountMapping.getLastName(), userAccount.getLastName()));
		
		//Optional attributes
		if(userAccount.getEmail() != null)
			attributes.add(AttributeBuilder.build(accountMapping.getEmail(), userAccount.getEmail()));

		if(userAccount.getTelephone() != null)
			attributes.add(AttributeBuilder.build(accountMapping.getTelephone(), userAccount.getTelephone()));

		if(userAccount.getMobile() != null)
			attributes.add(AttributeBuilder.build(accountMapping.getMobile(), userAccount.getMobile()));
		
		attributes.add(AttributeBuilder.buildEnabled(userAccount.getAccountEnabled()));
		
		final List<String> roles = userAccount.getRoles();
		if(roles != null && roles.size() > 0) {
			attributes.add(AttributeBuilder.build(accountMapping.getUserrole(), roles.toArray()));
		}

		return attributes;
	}

	public String updateUser(final UserAccount userAccount) throws UserAccountException {
		
		try {
			// The stored account is looked up by the incoming account's unique id, so that id must
			// be set; the user name only appears in the not-found message.
			UserAccount storedAccount = getUser(userAccount.getUniqueId());
			
			if(storedAccount == null)
				throw new UserAccountException("User account " + userAccount.getUserName() + " does not exist");
					
			return _updateUser(storedAccount,userAccount);
		} catch(ConnectorException e) {
			throw new UserAccountException(e.getMessage());
		}
		
	}

	/**
	 * Makes three connector calls against the same Uid, adding, then removing, then replacing,
	 * even when a set is empty. The result is the Uid value the final update returns, and
	 * ConnectorException is left for updateUser to wrap.
	 */
	protected String _updateUser(final UserAccount storedAccount, final UserAccount userAccount) {
		
		Set<Attribute> additions = new HashSet<Attribute> ();
		Set<Attribute> deletions = new HashSet<Attribute> ();
		Set<Attribute> updations = new HashSet<Attribute> ();
		
		getAttributesForUpdate(additions, deletions, updations, storedAccount,userAccount);
		
		ConnectorFacade localConnection = realConnection;
		Uid userId = new Uid(userAccount.getUniqueId());
		
		localConnection.addAttributeValues(ObjectClass.ACCOUNT, userId, additions,null);
		localConnection.removeAttributeValues(ObjectClass.ACCOUNT, userId, deletions, null);
		return localConnection.update(ObjectClass.ACCOUNT, userId, updations, null).getUidValue();
		
	}

	/**
	 * Only these six fields go through doDiff, under the mapping keys given here; password,
	 * enabled flag and roles can only land in updations.
	 */
	protected void getAttributesForUpdate(final Set<Attribute> additions, final Set<Attribute> deletions,
			final Set<Attribute> updations, final UserAccount storedAccount, final UserAccount userAccount) {
		
		doDiff(storedAccount.getUserName(),userAccount.getUserName(),"username",additions,deletions,updations);
		
		doDiff(storedAccount.getFirstName(),userAccount.getFirstName(),"firstname",additions,deletions,updations);
		
		doDiff(storedAccount.getLastName(),userAccount.getLastName(),"lastname",additions,deletions,updations);
		
		doDiff(storedAccount.getEmail(),userAccount.getEmail(),"email",additions,deletions,updations);
		
		doDiff(storedAccount.getMobile(),userAccount.getMobile(),"mobile",additions,deletions,updations);
		
		doDiff(storedAccount.getTelephone(),userAccount.getTelephone(),"telephone",additions,deletions,updations);
		
		String password = userAccount.getPassword();

		// The stored password is not compared, so any non-null password is sent as a replacement
		// and null leaves it alone.
		if(password != null) {
			updations.add(AttributeBuilder.buildPassword(new GuardedString(password.toCharArray())));
		}
		
		if(storedAccount.getAccountEnabled() != userAccount.getAccountEnabled()) {
			updations.add(AttributeBuilder.buildEnabled(userAccount.getAccountEnabled()));
		}
		
		final List<String> roles = userAccount.getRoles();
		// update only if valid list to be updated
		if(roles != null && roles.size() > 0) {
			// A non-empty list replaces the whole stored role set through update, so a null or
			// empty list cannot clear roles.
			updations.add(AttributeBuilder.build(getAttributeMapping().getUserrole(), roles.toArray()));
		}
	}

	/**
	 * Picks the bucket from the two values: null to value adds the new value, value to null
	 * deletes the stored value, unequal values replace with the new value, and null to null or
	 * equal values do nothing. For example, stored email "a@x" and requested null yields a
	 * deletion holding "a@x".
	 */
	protected void doDiff(final Object stored, final Object toUpdate, final String mappingName,
			final Set<Attribute> additions, final Set<Attribute> deletions, final Set<Attribute> updations) {
		
		if(stored == null) {
			
			if (toUpdate == null) {
				// do nothing
				return;
			}
			
			// add operation
			additions.add(AttributeBuilder.build(getAttributeMapping().getMapping(mappingName),toUpdate));
			
		} else if(toUpdate == null) {
			
			deletions.add(AttributeBuilder.build(getAttributeMapping().getMapping(mappingName),stored));
			
		} else {
			
			if (stored.equals(toUpdate)) {
				// do nothing
				// object identical. no change
				return;
			}
			
			// diff attrib
			updations.add(AttributeBuilder.build(getAttributeMapping().getMapping(mappingName),toUpdate));	
		}	
		
	}

	/**
	 * Returns true whenever delete completes; every connector failure becomes an exception instead
	 * of false.
	 */
	public boolean deleteUser(final String uniqueId) throws UserAccountException {

		Uid userId = new Uid(uniqueId);
		try {
			realConnection.delete(ObjectClass.ACCOUNT, userId, null);
			return true;
		}
		catch(ConnectorException e) {
			throw new UserAccountException(e.getMessage());
		}
	}

	public boolean changePassword(final String userName, final String oldPassword, final String newPassword)
			throws UserAccountException, UserStoreServiceException {

		// The old password is checked by AuthenticateUser, whose unique id goes unchanged to the
		// two-argument overload; if that check throws, no update is made.
		String uniqueId = AuthenticateUser(userName, oldPassword);
		
		Uid userUniqueId = new Uid(uniqueId);
		
		return changePassword(userUniqueId.getUidValue(), newPassword);
	}

	/**
	 * Replaces only the password attribute; a null newPassword throws NullPointerException at
	 * toCharArray, which is not caught here.
	 */
	public boolean changePassword(final String uniqueId,
			final String newPassword) throws UserAccountException {
		
		try {
			Set<Attribute> attributes = new HashSet<Attribute>();
		
			char[] newpwdChars = newPassword.toCharArray();
			
			attributes.add(AttributeBuilder.buildPassword(newpwdChars));
			
			Uid userUniqueId = new Uid(uniqueId);
			
			realConnection.update(ObjectClass.ACCOUNT, userUniqueId, attributes, null);
		
			return true;
			
		} catch(ConnectorException e) {
			throw new UserAccountException(e.getMessage());
		}
	
	}
	
	/**
	 * The username argument is used directly as the Uid value, and connector exceptions are not
	 * wrapped.
	 */
	protected void updateAttribute(final String username, final String attributeName, final String value) {
		
		Set<Attribute> updations = new HashSet<Attribute> ();
		updations.add(AttributeBuilder.build(attributeName, value));
		realConnection.update(ObjectClass.ACCOUNT, new Uid(username), updations,null);
	}

	protected void updateAttributes(final String username, final Map<String, String> attributes) {
		
		Set<Attribute> updations = new HashSet<Attribute> ();
		attributes.forEach((name, value) -> updations.add(AttributeBuilder.build(name, value)));
		realConnection.update(ObjectClass.ACCOUNT, new Uid(username), updations,null);
	}

	/**
	 * The search of the read-only store, for subclasses.
	 */
	protected SearchResult doSearch(final Filter searchFilter, final ObjectClass oClass, final ToListResultsHandler handler,
			final OperationOptions searchOptions) throws UserAccountException {
		try {
			return realConnection.search(oClass, searchFilter, handler, searchOptions);
		} catch (ConnectorException e) {
			throw new UserAccountException(e.getMessage());
		}
	}

	protected void deleteAttribute(final String username, final String attributeName) {
		
		Set<Attribute> deletions = new HashSet<Attribute> ();
		// An attribute with no values, sent through update, replaces that attribute's values with
		// none.
		deletions.add(AttributeBuilder.build(attributeName));
		realConnection.update(ObjectClass.ACCOUNT, new Uid(username), deletions,null);
	}
	
	protected void deleteAttributes(final String username, final String... attributeNames) {
		
		Set<Attribute> deletions = new HashSet<Attribute> ();
		
		for(String attrName : attributeNames)
			deletions.add(AttributeBuilder.build(attrName));
		realConnection.update(ObjectClass.ACCOUNT, new Uid(username), deletions,null);
	}

}
