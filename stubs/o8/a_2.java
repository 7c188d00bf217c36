package o8;

/** Stand-in for an obfuscated name of kotlin's Function0, the function that takes no argument. */
public interface a_2 extends kotlin.jvm.functions.Function0<Object> {
}
