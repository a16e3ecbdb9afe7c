// Stand-in for the app store's kinds: the store the app was installed from.
package store;

public enum StoreType {
    GOOGLE, HUAWEI
}
