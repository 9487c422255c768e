// Stand-in for the Flutter embedding's StandardMessageCodec (not the real library): the shared instance only.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {

    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
