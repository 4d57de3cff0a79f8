/*
 * The four delivery modes a SubscriberMethod can carry.
 */
package eventbus;

public enum ThreadMode {
    PostThread,

    MainThread,

    BackgroundThread,

    Async
}
