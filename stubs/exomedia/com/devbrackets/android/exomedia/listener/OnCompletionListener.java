// Stand-in for ExoMedia's OnCompletionListener (see AudioPlayer).
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
