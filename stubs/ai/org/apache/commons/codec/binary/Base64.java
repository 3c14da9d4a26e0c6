package ai.org.apache.commons.codec.binary;

/**
 * Stand-in for the Base64 codec bundled with the report engine: the real codec of commons-codec
 * under the engine's package name.
 */
public class Base64 extends org.apache.commons.codec.binary.Base64 {
}
