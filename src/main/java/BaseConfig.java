/**
 * Declares an empty abstract class with no fields or methods for subclasses to extend.
 */
public abstract class BaseConfig {
}
