// Stand-in for the Flutter embedding's MethodCodec (not the real library): a type only; values pass in-process.
package io.flutter.plugin.common;

public interface MethodCodec {
}
