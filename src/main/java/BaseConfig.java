public abstract class BaseConfig {
    static {
        // The result is discarded; the call only makes FixedMath initialize when this class does.
        FixedMath.parseFixed("15");
    }
}
