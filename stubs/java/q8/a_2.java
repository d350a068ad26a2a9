package q8;

/** Stand-in for the Forter SDK's account id kinds (obfuscated as q8.a_2). */
public enum a_2 implements ForterAccountIdCallback {
    MERCHANT_ACCOUNT_ID, FACEBOOK_ID, GOOGLE_ID, TWITTER_ID, OTHER
}
