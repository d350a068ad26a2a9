package q8;

/** Stand-in for the Forter SDK's tracking action interface (obfuscated as q8): marks an action. */
public interface TrackingAction {
}
