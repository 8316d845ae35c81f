// Stand-in for the conferencing client's framework: a renderer whose window belongs to native code.
package com.zenvotro.sharedlet;

public interface NativeRenderer extends SharedletViewRenderer {
}
