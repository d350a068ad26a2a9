package q8;

/** Stand-in for the Forter SDK's account id type interface (obfuscated as q8): marks an id kind. */
public interface ForterAccountIdCallback {
}
