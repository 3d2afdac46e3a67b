package ws.wamp.jawampa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.EnumSet;
import java.util.concurrent.Future;

import rx.Observable;
import rx.functions.Func1;

/**
 * An async object that tries to create, manage and automatically reconnect
 * a logical WAMP connection across physical connections.<br>
 * Use this class to create a new WAMP session to a WAMP router.<br>
 * A WAMP session is created on a best-effort basis. If the WAMP connection gets
 * closed without the consent of the user then it will automatically try to
 * reconnect. To leave the connection, call {@link WampClient#close()}.<br>
 * The events and RPC results from the WAMP server can be received by
 * subscribing to the Observables the {@link WampClient} class supports.
 * This way events and RPC results can be sent from the server to the client.
 * Invocations for locally registered RPC implementations will also be transmitted
 * asynchronously through the RPC InvocationRequest objects the server delivers.
 *
 */
public class CustomWampClient {

	/**
	 * Every public method forwards to this client; the only behaviour added here is the
	 * payload-to-class mapping in makeSubscription and makeSubscriptionWithDetails.
	 */
	private final WampClient delegate;

	/**
	 * Is called by CustomWampClientBuilder after all parameters have been validated
	 */
	CustomWampClient(WampClient delegate) {
		// The builder has already checked uri, realm, roles, serializations and connector provider
		// before this runs, so the delegate is taken as ready to use.
		this.delegate = delegate;
	}
	
	/**
	 * Can be used to retrieve the URI of the Wamp router that is connected to.
	 * 
	 * @return the URI of the router
	 */
	public URI routerUri() {
		return delegate.routerUri();
	}
	
	/**
	 * Returns the realm of the connection.
	 * 
	 * @return the currently active realm of the connection
	 */
	public String realm() {
		return delegate.realm();
	}

	/**
	 * Starts the connection to the WAMP router (non-blocking).
	 * Use the {@link WampClient#statusChanged()} observable to register for
	 * connection status changes.
	 */
	public void open() {
		delegate.open();
	}

	/**
	 * Closes or cancels the connection to the WAMP router in a non-blocking
	 * fashion. After the {@link Observable} returned by this method completes,
	 * no further attempts will be made and the client enters the
	 * {@link WampClient.State#Closed} state.<br>
	 * The returned {@link Observable} will complete with an error if there was
	 * an error during the closing of the connection.
	 * This will also stop further reconnect attempts.
	 * {@link WampClient.State#Closed} state will <b>not</b> be emitted in this case.
	 * 
	 * @return an observable that can be completed to be sure that the connection
	 * was really closed.
	 */
	public Observable<Void> close() {
		return delegate.close();
	}

	/**
	 * Returns an observable that provides information about the state of the WAMP
	 * connection.<br>
	 * {@link WampClient.State} objects will be emitted on this observable when the
	 * state changes.<br>
	 * An {@link WampClient.State#Closed} state will never be emitted on this
	 * {@link Observable} because it would end normally with an onCompleted()
	 * notification directly after the state was emitted.<br>
	 * You can use {@link #close()} to cancel or close the connection without 
	 * further reconnect attempts.
	 * 
	 * @return an Observable that can be used for status notifications
	 */
	public Observable<WampClient.State> statusChanged() {
		return delegate.statusChanged();
	}

	/**
	 * Publishes an event on a topic to the connected WAMP router in a
	 * non-blocking fashion.<br>
	 * As soon as the request could be sent the returned Observable will complete.
	 * If the request could not be sent it will fail with an error.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.
	 * 
	 * @param topicUri URI of the topic to publish the event to
	 * @param args Positional arguments to publish with the event. Arguments can be
	 *             Java base data types that would also be acceptable for remoting
	 *             calls or {@link JsonNode} objects.
	 * @return An Observable representing the Long-valued Publication ID
	 */
	public Observable<Long> publish(String topicUri, Object... args) {
		return delegate.publish(topicUri, args);
	}

	/**
	 * Publishes an event on a topic to the connected WAMP router in a
	 * non-blocking fashion.<br>
	 * As soon as the request could be sent the returned Observable will complete.
	 * If the request could not be sent it will fail with an error.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.
	 * 
	 * @param topicUri URI of the topic to publish the event to
	 * @param data Data to publish with the event. Only its positional and
	 *             keyword arguments are sent. Can be null.
	 * @return An Observable representing the Long-valued Publication ID
	 */
	public Observable<Long> publish(String topicUri, PubSubData data) {
		// A null PubSubData is sent as an event with neither positional nor keyword arguments
		// instead of failing on the field access.
		if (data != null) {
			// Only arguments and keywordArguments reach the router; any details carried in the
			// PubSubData are not part of the publication.
			return delegate.publish(topicUri, data.arguments, data.keywordArguments);
		} else {
			return delegate.publish(topicUri, null, null);
		}
	}

	/** 
	 * Publishes an event on a topic to the connected WAMP router in a 
	 * non-blocking fashion.<br>
	 * As soon as the request could be sent the returned Observable will complete.
	 * If the request could not be sent it will fail with an error.<br>
	 * Long running procedures will not block the WAMP client when this method is 
	 * used.  
	 * 
	 * @param topicUri URI of the topic to publish the event to
	 * @param arguments a list of positional arguments that will be transmitted 
	 *                  with the event. Can be null.
	 * @param argumentsKw a set of keyword arguments that will be transmitted with
	 *                    the event. Can be null.
	 * @return An Observable representing the Long-valued Publication ID
	 */
	public Observable<Long> publish(String topicUri, ArrayNode arguments, ObjectNode argumentsKw) {
		return delegate.publish(topicUri, arguments, argumentsKw);
	}

	/**
	 * Publishes an event on a topic to the connected WAMP router in a
	 * non-blocking fashion.<br>
	 * As soon as the request could be sent the returned Observable will complete.
	 * If the request could not be sent it will fail with an error.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.
	 * 
	 * @param topicUri URI of the topic to publish the event to
	 * @param publicationFlags Binary flags set to set publication properties.
	 *	            Arguments should be compatible with {@link #publish(String, ArrayNode, ObjectNode)}.
	 * @param arguments a list of positional arguments that will be transmitted
	 *                  with the event. Can be null.
	 * @param argumentsKw a set of keyword arguments that will be transmitted with
	 *                    the event. Can be null.
	 * @return An Observable representing the Long-valued Publication ID
	 */
	public Observable<Long> publish(String topicUri, EnumSet<PublishFlags> publicationFlags, ArrayNode arguments, ObjectNode argumentsKw) {
		return delegate.publish(topicUri, publicationFlags, arguments, argumentsKw);
	}

	/**
	 * Registers a procedure to be called when invocations for it are received
	 * from the WAMP router. Its procedureUri has to be unique by the current
	 * session.
	 * @param procedureUri The name of the procedure to register
	 * @return An Observable that can be used to unregister the RPC and that
	 *         emits {@link Request} objects for each invocation that
	 *         is received from the server.
	 */
	public Observable<Request> registerProcedure(String procedureUri) {
		return delegate.registerProcedure(procedureUri);  
	}
	
	/**
	 * Registers a subscription to receive events that are published to topics of
	 * interest on this client connection.<br>
	 * In contrast to a low level subscription setup with {@link #makeSubscription(String)}
	 * the {@link Observable} that gets returned by this method will already
	 * map the incoming {@link PubSubData} objects to event objects and won't
	 * provide further information about the received events.<br>
	 * <br>
	 * Unsubscribing is done if the returned {@link Observable} is unsubscribed
	 * from. Unsubscribe requests will be sent asynchronously to the router.
	 * If an Unsubscribe request fails then the Observable will fail with an error.<br>
	 * Also the subscription will be automatically removed if the WAMP session
	 * terminates.<br>
	 * <br>
	 * The flags {@link SubscriptionFlags#Exact} will be used for the matching
	 * of the topics.
	 * 
	 * @param topicUri The topic URI of the topic to which to subscribe.
	 * @param eventClass The class to which the received {@link PubSubData} objects
	 *                   should be mapped.
	 * @return An Observable that can be used to subscribe to receive events that
	 *         are sent to the topic with URI <i>topicUri</i>. Every subscriber
	 *         at this Observable will mapp the received {@link PubSubData} object
	 *         arguments to the class <i>eventClass</i> and provide objects of
	 *         this <i>eventClass</i>. When an Unsubscription happens on this
	 *         Observable then an Unsubscribe request will be made to the server.
	 */
	public <T> Observable<T> makeSubscription(String topicUri, final Class<T> eventClass) {
		// Exact matching is fixed here, so the topic must equal topicUri; pass other
		// SubscriptionFlags to the three-argument overload to match on prefix or pattern.
		return makeSubscription(topicUri, SubscriptionFlags.Exact, eventClass);
	}
	
	/**
	 * Registers a subscription to receive events that are published to topics of
	 * interest on this client connection.<br>
	 * In contrast to a low level subscription setup with {@link #makeSubscription(String)}
	 * the {@link Observable} that gets returned by this method will already
	 * map the incoming {@link PubSubData} objects to event objects and won't
	 * provide further information about the received events.<br>
	 * <br>
	 * Unsubscribing is done if the returned {@link Observable} is unsubscribed
	 * from. Unsubscribe requests will be sent asynchronously to the router.
	 * If an Unsubscribe request fails then the Observable will fail with an error.<br>
	 * Also the subscription will be automatically removed if the WAMP session
	 * terminates.
	 * 
	 * @param topicUri The topic URI of the topic to which to subscribe.
	 * @param flags The flags that are used for the subscription. See {@link SubscriptionFlags}
	 *              for a description of the available flags.
	 * @param eventClass The class to which the received {@link PubSubData} objects
	 *                   should be mapped.
	 * @return An Observable that can be used to subscribe to receive events that
	 *         are sent to the topic with URI <i>topicUri</i>. Every subscriber
	 *         at this Observable will mapp the received {@link PubSubData} object
	 *         arguments to the class <i>eventClass</i> and provide objects of
	 *         this <i>eventClass</i>. When an Unsubscription happens on this
	 *         Observable then an Unsubscribe request will be made to the server.
	 */
	public <T> Observable<T> makeSubscription(String topicUri, SubscriptionFlags flags, final Class<T> eventClass) {
		// The mapping runs once per received event on the delegate's subscription, so subscribing,
		// unsubscribing and session termination follow the delegate's rules unchanged.
		return delegate.makeSubscription(topicUri, flags).map(new Func1<PubSubData, T>() {
			public T call(PubSubData eventData) {
				// A null or Void event class turns every event into a null item, even one without
				// arguments, which suits callers that only care that an event arrived.
				if (eventClass == null || eventClass == Void.class) {
					return null;
				}

				// An event with no positional argument cannot be mapped, so the stream fails with
				// a wrapped ApplicationError instead of emitting a value.
				if (eventData.arguments == null || eventData.arguments.size() < 1) {
					// Func1.call cannot throw checked exceptions, so the ApplicationError is
					// carried as the cause of a RuntimeException; callers must unwrap it to see
					// the error URI.
					throw new RuntimeException(new ApplicationError("jawampa.error.missing_value"));
				}

				// Only the first positional argument is mapped; for example arguments [ {"a":1}, 2
				// ] map just {"a":1} and the 2 is dropped, and keyword arguments are never used.
				JsonNode event = eventData.arguments.get(0);
				// A JSON null payload becomes a null item instead of being given to the mapper.
				if (event.isNull()) {
					return null;
				}

				// A new ObjectMapper is built for each event, so no mapper configuration is shared
				// with the rest of the client; a payload that does not fit eventClass makes
				// convertValue throw an IllegalArgumentException, which ends the stream with an
				// error.
				return (new ObjectMapper()).convertValue(event, eventClass); 
			}
		});
	}

	/**
	 * Subscribes to a topic on a connected WAMP router.
	 * The {@link PubSubData} objects that can be received from this Observable
	 * will contain all event data for a certain subscribed topic.<br>
	 * Subscribing is done if the observable is subscribed to.<br>
	 * A new subscription will be made for every subscriber to the Observable.
	 * If a subscription request was successful then {@link PubSubData} objects
	 * can be received. If a subscription request failed then the Observable
	 * will fail with an error. Subscription requests will be made asynchronously.<br>
	 * Unsubscribing is done if the returned {@link Observable} is unsubscribed
	 * from. Unsubscribe requests will be sent asynchronously to the router.
	 * If an Unsubscribe request fails then the Observable will fail with an error.<br>
	 * Also the subscription will be automatically removed if the WAMP session
	 * terminates.<br>
	 * <b>Use wisely! Each subscription on a topic that is broadcasted to the 
	 * network will consume resources on your system and also on the system of the
	 * peers you subscribed to.</b>
	 * 
	 * @param topicUri The topic URI of the topic to which to subscribe.
	 * @return An Observable that can be used to subscribe to receive events that
	 *         are sent to the topic with URI <i>topicUri</i>. Every subscriber
	 *         at this Observable will create a new subscription to the topic.
	 *         When an Unsubscription happens on this Observable then an
	 *         Unsubscribe request will be made to the server.
	 */
	public Observable<PubSubData> makeSubscription(String topicUri) {
		return delegate.makeSubscription(topicUri); 
	}
	
	/**
	 * Subscribes to a topic on a connected WAMP router.
	 * The {@link PubSubData} objects that can be received from this Observable
	 * will contain all event data for a certain subscribed topic.<br>
	 * Subscribing is done if the observable is subscribed to.<br>
	 * A new subscription will be made for every subscriber to the Observable.
	 * If a subscription request was successful then {@link PubSubData} objects
	 * can be received. If a subscription request failed then the Observable
	 * will fail with an error. Subscription requests will be made asynchronously.<br>
	 * Unsubscribing is done if the returned {@link Observable} is unsubscribed
	 * from. Unsubscribe requests will be sent asynchronously to the router.
	 * If an Unsubscribe request fails then the Observable will fail with an error.<br>
	 * Also the subscription will be automatically removed if the WAMP session
	 * terminates.<br>
	 * <b>Use wisely! Each subscription on a topic that is broadcasted to the
	 * network will consume resources on your system and also on the system of the
	 * peers you subscribed to.</b>
	 * 
	 * @param topicUri The topic URI of the topic to which to subscribe.
	 * @param flags The flags that are used for the subscription.
	 *              See {@link SubscriptionFlags} for an explanation of the flags.
	 * @return An Observable that can be used to subscribe to receive events that
	 *         are sent to the topic with URI <i>topicUri</i>. Every subscriber
	 *         at this Observable will create a new subscription to the topic.
	 *         When an Unsubscription happens on this Observable then an
	 *         Unsubscribe request will be made to the server.
	 */
	public Observable<PubSubData> makeSubscription(String topicUri, SubscriptionFlags flags) {
		return delegate.makeSubscription(topicUri, flags); 
	}

	/**
	 * Calls a remote procedure in a non-blocking fashion.<br>
	 * The returned Observable will emit a result or an error as soon as the
	 * remote call has finished or failed.<br>
	 * The returned {@link Reply} objects can be mapped to the
	 * desired type by the caller.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.<br>
	 * 
	 * @param procedureUri The URI of the procedure to invoke.
	 * @param arguments a list of positional arguments that will be transmitted 
	 *                  with the call. Can be null.
	 * @param argumentsKw a set of keyword arguments that will be transmitted 
	 *                    with the call. Can be null.
	 * @return An Observable that allows retrieving the {@link Reply} result 
	 *         objects that are generated by the server.
	 */
	public Observable<Reply> call(String procedureUri, ArrayNode arguments, ObjectNode argumentsKw) {
		return delegate.call(procedureUri, arguments, argumentsKw); 
	}

	/**
	 * Calls a remote procedure in a non-blocking fashion.<br>
	 * The returned Observable will emit a result or an error as soon as the
	 * remote call has finished or failed.<br>
	 * The returned {@link Reply} objects can be mapped to the
	 * desired type by the caller.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.<br>
	 * 
	 * @param procedureUri the URI of the procedure to invoke.
	 * @param flags The flags to modify the behavior of the call. See
	 *              {@link CallFlags} for an explanation about the flags.
	 * @param arguments a list of positional arguments that will be transmitted
	 *                  with the call. Can be null.
	 * @param argumentsKw a set of keyword arguments that will be transmitted
	 *                    with the call. Can be null.
	 * @return An Observable that allows retrieving the {@link Reply} result
	 *         objects that are generated by the server.
	 */
	public Observable<Reply> call(String procedureUri, EnumSet<CallFlags> flags, ArrayNode arguments, ObjectNode argumentsKw) {
		return delegate.call(procedureUri, flags, arguments, argumentsKw); 
	}

	/**
	 * Calls a remote procedure in a non-blocking fashion.<br>
	 * The returned Observable will emit a result or an error as soon as the
	 * remote call has finished or failed. All arguments of the procedure will
	 * be converted into arguments of the call.
	 * The arguments that get sent can be Java base data types that would also be
	 * acceptable for remoting calls plus {@link JsonNode} objects.<br>
	 * The returned {@link Reply} objects can be mapped to the
	 * desired type by the caller.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.
	 * 
	 * @param procedureUri the URI of the procedure to invoke.
	 * @param arguments positional arguments that will be transmitted with the
	 *                  call. Can be null.
	 * @return An Observable that allows retrieving the {@link Reply} result
	 *         objects that are generated by the server.
	 */
	public Observable<Reply> call(String procedureUri, Object... arguments) {
		return delegate.call(procedureUri, arguments); 
	}

	/**
	 * Calls a remote procedure in a non-blocking fashion.<br>
	 * The returned Observable will emit a result or an error as soon as the
	 * remote call has finished or failed.<br>
	 * The returned result object will be mapped to Java object of the desired
	 * result type.<br>
	 * All arguments of the procedure will be converted into arguments of the call.
	 * The arguments that get sent can be Java base data types that would also be
	 * acceptable for remoting calls plus {@link JsonNode} objects.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.
	 * 
	 * @param procedureUri the URI of the procedure to invoke.
	 * @param resultClass the class to which the received result data should be
	 *                    mapped.
	 * @param arguments positional arguments that will be transmitted with the
	 *                  call. Can be null.
	 * @return An Observable that allows retrieving the mapped result
	 *         objects that are generated by the server.
	 */
	public <T> Observable<T> call(String procedureUri, Class<T> resultClass, Object... arguments) {
		return delegate.call(procedureUri, resultClass, arguments); 
	}

	/**
	 * Calls a remote procedure in a non-blocking fashion.<br>
	 * The returned Observable will emit a result or an error as soon as the
	 * remote call has finished or failed.<br>
	 * The returned result object will be mapped to Java object of the desired
	 * result type.<br>
	 * All arguments of the procedure will be converted into arguments of the call.
	 * The arguments that get sent can be Java base data types that would also be
	 * acceptable for remoting calls plus {@link JsonNode} objects.<br>
	 * Long running procedures will not block the WAMP client when this method is
	 * used.
	 * 
	 * @param procedureUri the URI of the procedure to invoke.
	 * @param callFlags Additional flags that can be provided for a call
	 * @param resultClass the class to which the received result data should be
	 *                    mapped.
	 * @param arguments positional arguments that will be transmitted with
	 *                  the call. Can be null.
	 * @return An Observable that allows retrieving the mapped result
	 *         objects that are generated by the server.
	 */
	public <T> Observable<T> call(String procedureUri, EnumSet<CallFlags> callFlags, Class<T> resultClass, Object... arguments) {
		return delegate.call(procedureUri, callFlags, resultClass, arguments); 
	}
	
	/**
	 * Registers a subscription to receive events that are published to topics of
	 * interest on this client connection.<br>
	 * In contrast to a low level subscription setup with {@link #makeSubscription(String)}
	 * the {@link Observable} that gets returned by this method will already
	 * map the incoming {@link PubSubData} objects to event objects.<br>
	 * <br>
	 * Unsubscribing is done if the returned {@link Observable} is unsubscribed
	 * from. Unsubscribe requests will be sent asynchronously to the router.
	 * If an Unsubscribe request fails then the Observable will fail with an error.<br>
	 * Also the subscription will be automatically removed if the WAMP session
	 * terminates.<br>
	 * <br>
	 * Each mapped event is delivered in an {@link EventDetails} object together
	 * with the topic taken from the details of the incoming {@link PubSubData}.
	 * 
	 * @param topicUri The topic URI of the topic to which to subscribe.
	 * @param flags The flags that are used for the subscription. See {@link SubscriptionFlags}
	 *              for a description of the available flags.
	 * @param eventClass The class to which the received {@link PubSubData} objects
	 *                   should be mapped.
	 * @return An Observable that can be used to subscribe to receive events that
	 *         are sent to the topic with URI <i>topicUri</i>. Every subscriber
	 *         at this Observable will mapp the received {@link PubSubData} object
	 *         arguments to the class <i>eventClass</i> and provide objects of
	 *         this <i>eventClass</i>. When an Unsubscription happens on this
	 *         Observable then an Unsubscribe request will be made to the server.
	 */
	public <T> Observable<EventDetails<T>> makeSubscriptionWithDetails(String topicUri, SubscriptionFlags flags, final Class<T> eventClass) {
		// Works like makeSubscription with an event class, but also keeps the topic from the event
		// details, which is useful when prefix or wildcard flags let several topics match.
		return delegate.makeSubscription(topicUri, flags).map(new Func1<PubSubData, EventDetails<T>>() {
			public EventDetails<T> call(PubSubData eventData) {
				// This check comes before the topic is read, so a null or Void class yields a null
				// item with no topic at all, not an EventDetails holding a null event.
				if (eventClass == null || eventClass == Void.class) {
					return null;
				}

				// The topic stays null if the router sent no details or no "topic" entry, as
				// usually happens with an exact-match subscription where the topic is already
				// known.
				String filteredTopic = null;
				if (eventData.details != null && eventData.details.get("topic") != null) {
					filteredTopic = eventData.details.get("topic").asText();
				}
				
				// As in makeSubscription, a missing first positional argument fails the stream
				// with a wrapped ApplicationError.
				if (eventData.arguments == null || eventData.arguments.size() < 1) {
					throw new RuntimeException(new ApplicationError("jawampa.error.missing_value"));
				}

				JsonNode event = eventData.arguments.get(0);
				// A JSON null payload yields a null item, not an EventDetails, so the topic found
				// above is dropped for such events.
				if (event.isNull()) {
					return null;
				}

				T filteredEvent = (new ObjectMapper()).convertValue(event, eventClass); 
				
				// The topic is asText() of the details entry, so a non-text JSON value would
				// arrive here as its text form.
				return new EventDetails<T>(filteredEvent, filteredTopic);
			}
		});
	}
	
	/**
	 * An Observable that will complete if the corresponding session terminates.
	 * It will also complete if close() will be called but it will fail if the
	 * connection is terminated for another reason.
	 */
	public Observable<Void> getTerminationObservable() {
		return delegate.getTerminationObservable();
	}
	
	/**
	 * Returns a future that will complete if the corresponding session terminates.
	 * This future can be used in other frameworks that use Futures to complete
	 * something or are blocking until a future completes. The original
	 * {@link #getTerminationObservable()} provides more features and should be
	 * used if possible.
	 * 
	 * @return a future that completes when the session terminates
	 */
	public Future<Void> getTerminationFuture() {
		return delegate.getTerminationFuture();
	}
}
