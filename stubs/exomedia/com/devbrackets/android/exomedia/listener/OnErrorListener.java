// Stand-in for ExoMedia's OnErrorListener (see AudioPlayer).
package com.devbrackets.android.exomedia.listener;

public interface OnErrorListener {
    boolean onError(Exception e);
}
