// Stand-in for the Flutter embedding's MessageCodec (not the real library): a type only; values pass in-process.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
