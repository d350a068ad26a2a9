package q8;

/** Stand-in for the Forter SDK's tracking action kinds (obfuscated as q8.d_2); five values. */
public enum d_2 implements TrackingAction {
    ACCOUNT_LOGIN, ACCOUNT_LOGOUT, PAYMENT_INFO, ADD_TO_CART, OTHER
}
