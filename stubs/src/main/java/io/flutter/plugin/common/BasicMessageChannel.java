// Stand-in for the Flutter embedding's BasicMessageChannel (not the real library): send hands the message to the
// Dart side (the host, see BinaryMessenger). The codec is accepted but not used, as values pass in-process.
package io.flutter.plugin.common;

public final class BasicMessageChannel<T> {

    private final BinaryMessenger messenger;
    private final String name;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message) {
        messenger.sendToDart(name, message);
    }
}
