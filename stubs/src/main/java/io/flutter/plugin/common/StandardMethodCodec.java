// Stand-in for the Flutter embedding's StandardMethodCodec (not the real library): the shared instance only.
package io.flutter.plugin.common;

public final class StandardMethodCodec implements MethodCodec {

    /**
     * Built with no message codec, unlike Flutter's instance, which wraps
     * StandardMessageCodec.INSTANCE.
     */
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
}
