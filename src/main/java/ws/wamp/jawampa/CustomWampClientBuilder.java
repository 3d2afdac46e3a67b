package ws.wamp.jawampa;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ws.wamp.jawampa.auth.client.ClientSideAuthentication;
import ws.wamp.jawampa.connection.IWampClientConnectionConfig;
import ws.wamp.jawampa.connection.IWampConnectorProvider;

/**
 * Builder class for {@link CustomWampClient} objects.<br>
 * It can be used to create multiple clients with the same configuration.
 * 
 */
public class CustomWampClientBuilder {
	
	/**
	 * The default wait between reconnect attempts, in milliseconds, which is 5 seconds.
	 */
	public static final int DEFAULT_RECONNECT_INTERVAL = 5000;

	/**
	 * The lower limit, in milliseconds, that withReconnectInterval enforces.
	 */
	public static final int MIN_RECONNECT_INTERVAL = 100;
	
	public CustomWampClientBuilder() {
		// Runs before any with call, so the default serializations are in place unless
		// withSerializations replaces them.
		WampSerialization.addDefaultSerializations(serializations);
	}
	
	String uri;
	String realm;
	/**
	 * 0 means no reconnects and -1 means unlimited; withNrReconnects rejects negative numbers, so
	 * -1 can only come from withInfiniteReconnects.
	 */
	int nrReconnects = 0;
	/**
	 * Kept in milliseconds; build passes it on with TimeUnit.MILLISECONDS.
	 */
	int reconnectInterval = DEFAULT_RECONNECT_INTERVAL;
	boolean useStrictUriValidation = false;
	boolean closeOnErrors = true;
	
	List<WampSerialization> serializations = new ArrayList<WampSerialization>();

	/* Client roles that will be announced during connecting. */
	EnumSet<WampRoles> roles = EnumSet.of(WampRoles.Caller,
			                                  WampRoles.Callee,
			                                  WampRoles.Publisher,
			                                  WampRoles.Subscriber);

	/* 
	 * For authenticated session
	 */
	String authId = null;
	/**
	 * Methods are passed on in the order they were added, and the list only grows; this builder
	 * has no way to remove one.
	 */
	List<ClientSideAuthentication> authMethods = new ArrayList<ClientSideAuthentication>();

	/**
	 * Null means no configuration is passed on, so the connector uses its own defaults.
	 */
	IWampClientConnectionConfig connectionConfiguration = null;
	
	IWampConnectorProvider connectorProvider = null;
	
	/**
	 * Can be used to build the connection. It should be called when the
	 * desired configuration is set.<br>
	 * 
	 * @return A CustomWampClient object that provides the asynchronous WAMP API
	 * @throws ApplicationError - if the configuration was not valid
	 */
	public CustomWampClient build() throws Exception {
		// The checks run in this order, so the first missing setting decides which error is
		// thrown; only uri, realm and connector provider must be set by the caller, since roles
		// and serializations already have defaults.
		if (uri == null) {
			throw new ApplicationError("wamp.error.invalid_uri");
		}
		
		if (realm == null) {
			throw new ApplicationError("jawampa.error.invalid_realm");
		}
		
		if (roles.isEmpty()) {
			throw new ApplicationError("jawampa.error.invalid_roles");
		}
		
		if (serializations.isEmpty()) {
			throw new ApplicationError("jawampa.error.invalid_serializations");
		}
		
		if (connectorProvider == null) {
			throw new ApplicationError("jawampa.error.invalid_connector_provider");
		}

		// A new WampClientBuilder is made on every call, so the same CustomWampClientBuilder can
		// build several clients, and the inner builder may still reject values it checks itself.
		WampClientBuilder b = new WampClientBuilder();
		b.withConnectorProvider(connectorProvider).withUri(uri).withRealm(realm)
		.withCloseOnErrors(closeOnErrors).withStrictUriValidation(useStrictUriValidation)
		.withReconnectInterval(reconnectInterval, TimeUnit.MILLISECONDS)
		.withRoles(roles.toArray(new WampRoles[0]))
		.withSerializations(serializations.toArray(new WampSerialization[0]));
		
		// A negative count can only be -1 from withInfiniteReconnects; any other value is passed
		// on as an exact count, 0 meaning none.
		if (nrReconnects < 0) {
			b.withInfiniteReconnects();
		} else {			
			b.withNrReconnects(nrReconnects);
		}
		
		// Without an authId the inner builder's own default is kept instead of being set to null.
		if (authId != null) {
			b.withAuthId(authId);
		}
		
		for (ClientSideAuthentication auth : authMethods) {
			b.withAuthMethod(auth);
		}
		
		if (connectionConfiguration != null) {
			b.withConnectionConfiguration(connectionConfiguration);
		}
		
		WampClient client = b.build();
		
		return new CustomWampClient(client);
	}
	
	/**
	 * Specifies the WAMP router to which the client should connect.
	 * This method must be called before {@link #build()} is
	 * called.<br>
	 * 
	 * @param routerUri A valid WAMP URI to which the client will connect.
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder
	withUri(String routerUri) {
		uri = routerUri;
		return this;
	}
	
	/**
	 * Specifies the realm that the client should join on the server.
	 * This method must be called before {@link #build()} is
	 * called.<br>
	 * 
	 * @param newRealm The name of a WAMP realm that the client should join.
	 *                 The realm must not be null.
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder withRealm(String newRealm) {
		realm = newRealm;
		return this;
	}
	
	/**
	 * Replaces the roles that the client should announce during connecting.
	 * 
	 * @param newRoles One or multiple {@link WampRoles} values that represent
	 *                 the roles that the client should announce during 
	 *                 connecting.
	 *                 By default
	 *                 {@link WampRoles#Caller},
	 *                 {@link WampRoles#Callee},
	 *                 {@link WampRoles#Publisher},
	 *                 {@link WampRoles#Subscriber}
	 *                 are announced.
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder withRoles(WampRoles[] newRoles) {
		// Replaces the roles rather than adding to them; a null or empty array leaves no roles, so
		// build then throws invalid_roles. A repeated role counts once because roles is an
		// EnumSet.
		roles.clear();
		if (newRoles != null) {
			for (WampRoles role : newRoles) {
				roles.add(role);
			}
		}
		return this;
	}

	/**
	 * Sets a connector that should be used to perform the physical WAMP
	 * connection.<br>
	 * jAwampa has a couple of WAMP transport implementations available already
	 * that can be used with this method.<br>
	 * 
	 * @param connectorProvider A connector provider instance that can be used to
	 * create a connector through which the actual connection can be established.
	 * 
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder
	withConnectorProvider(IWampConnectorProvider connectorProvider) {
		this.connectorProvider = connectorProvider;
		return this;
	}
	
	/**
	 * Sets a configuration object with further details for the connection
	 * negotiation.<br>
	 * The build method passes the configuration on if it is provided.<br>
	 * 
	 * Normally it is preferred to use the "with" methods of the Builder object
	 * directly to specify the relevant parameters.<br>
	 * Some connector implementations might need more parameters than what can be
	 * set through the builder API so they can make direct use of this feature.
	 * 
	 * @param configuration A configuration object for the connection process. 
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder
	withConnectionConfiguration(IWampClientConnectionConfig configuration) {
		this.connectionConfiguration = configuration;
		return this;
	}
	
	/**
	 *  Specifies which of the supported serializations should be used during
	 *  the session establishment.<br>
	 *  If no explicit serialization is provided then a default set is used.<br>
	 *  
	 * @param newSerializations The serializations which the client should support.
	 *                          They replace the previously set ones; duplicates
	 *                          are ignored. Null or empty leaves no serialization,
	 *                          which makes {@link #build()} fail.
	 *                          No serialization may be {@link WampSerialization#Invalid}.
	 * @return The builder instance on which this method was called.
	 * @throws ApplicationError - if an {@link WampSerialization#Invalid} value was provided.
	 */
	public CustomWampClientBuilder
	withSerializations(WampSerialization[] newSerializations) throws ApplicationError {
		// The list is cleared first, so an Invalid value found part way through throws with only
		// the values before it kept, and the defaults are already gone.
		serializations.clear();
		if (newSerializations != null) {
			for (WampSerialization ser : newSerializations) {
				if (ser == WampSerialization.Invalid) {
					throw new ApplicationError("jawampa.error.invalid_serializations");
				}
				// The order given is kept, with only the first copy of a duplicate, because the
				// list is passed on in this order.
				if (this.serializations.contains(ser)) {
					continue;
				}
				this.serializations.add(ser);
			}
		}
		return this;
	}
	
	/**
	 * Specifies whether the client should perform a strict URI validation of
	 * topics and procedure URIs.<br>
	 * 
	 * @param newUseStrictUriValidation True if a full URI validation should be
	 *                                  performed, or false if only a simple
	 *                                  validation should be done.
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder
	withStrictUriValidation(boolean newUseStrictUriValidation) {
		this.useStrictUriValidation = newUseStrictUriValidation;
		return this;
	}
	
	/**
	 * Specifies whether the connection should be closed if there are any non
	 * critical errors like errors during the handling of events or RPC calls.<br>
	 * This can be used to treat errors in WAMP connections in a more harsh way.<br>
	 * 
	 * @param newCloseOnErrors <b>true</b> if the connection should be closed
	 * 						   on such errors, <b>false</b> otherwise.
	 *                         The default is <b>true</b>.
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder 
	withCloseOnErrors(boolean newCloseOnErrors) {
		this.closeOnErrors = newCloseOnErrors;
		return this;
	}
	
	/**
	 * Specifies the number of reconnects the client should try if a physical
	 * WAMP connection fails.<br>
	 * The default is 0. In this case no automatic reconnects will be made.<br>
	 * 
	 * @param newNrReconnects The number of reconnects after which the client
	 *                        should stop trying to reconnect if the physical
	 *                        connection closes.
	 * @return The builder instance on which this method was called.
	 * @throws ApplicationError - If the number of reconnects is negative.
	 */
	public CustomWampClientBuilder 
	withNrReconnects(int newNrReconnects) throws ApplicationError {
		if (newNrReconnects < 0) {
			throw new ApplicationError("jawampa.error.invalid_parameter");
		}
		this.nrReconnects = newNrReconnects;
		return this;
	}
	
	/**
	 * Specifies that the client should perform an infinite number of reconnects
	 * if a physical WAMP connection fails. Automatic reconnects can be canceled
	 * through the close() method in the {@link CustomWampClient} class.
	 * 
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder
	withInfiniteReconnects() {
		this.nrReconnects = -1;
		return this;
	}

	/**
	 * Specifies the interval that should be waited for a reconnect attempt after
	 * a connection attempt has failed.<br>
	 * The default interval is 5 seconds.<br>
	 * The interval may not be be smaller than 100 milliseconds and the long
	 * result value should not exceed the range of integers.
	 * 
	 * @param intervalValue The interval to wait for the next reconnect attempt
	 * @param intervalUnit The time unit of <i>intervalValue</i>
	 * @return The builder instance on which this method was called.
	 * @throws ApplicationError - if the WAMP client tries to set a too large/small value.
	 */
	public CustomWampClientBuilder
	withReconnectInterval(int intervalValue, TimeUnit intervalUnit) throws ApplicationError {
		// TimeUnit.toMillis saturates at Long.MAX_VALUE rather than overflowing, so a huge value
		// in a large unit is still caught by the upper bound. For example 2 SECONDS is 2000 ms and
		// accepted, while 50 MILLISECONDS is rejected.
		long intervalMs = intervalUnit.toMillis(intervalValue);
		if (intervalMs < MIN_RECONNECT_INTERVAL || intervalMs > (long) Integer.MAX_VALUE) {
			throw new ApplicationError("jawampa.error.invalid_reconnect_interval");
		}
		// The range check above makes this cast lossless.
		this.reconnectInterval = (int) intervalMs;
		return this;
	}

	/**
	 *  Specifies the authentication ID (authid) to be used during the session set up. 
	 *  
	 * @param newAuthId The authentication ID (authid) to be used
	 * 
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder
	withAuthId(String newAuthId) {
		this.authId = newAuthId;
		return this;
	}

	/**
	 * Adds an auth method which should be used for the session establishment.
	 * 
	 * @param authMethod The auth method to be added.
	 * @return The builder instance on which this method was called.
	 */
	public CustomWampClientBuilder withAuthMethod(ClientSideAuthentication authMethod) {
		// Null values are not rejected here, and a method added twice is passed on twice.
		this.authMethods.add(authMethod);
		return this;
	}
	
}
