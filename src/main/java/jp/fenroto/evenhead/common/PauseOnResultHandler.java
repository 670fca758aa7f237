package jp.fenroto.evenhead.common;

import android.content.Intent;

import java.util.ArrayList;

/**
 * Handles the results of child activities and permission requests only while the screen is
 * resumed. A result that comes while paused is held and handled by resume().
 * It starts paused, because Android delivers results before onResume, also to a freshly
 * recreated activity.
 */
public abstract class PauseOnResultHandler {
    private boolean m_is_paused = true;
    private final ArrayList<Runnable> m_held = new ArrayList<>();

    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        handle(new Runnable() {
            @Override
            public void run() {
                pauseOnActivityResult(requestCode, resultCode, data);
            }
        });
    }

    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        handle(new Runnable() {
            @Override
            public void run() {
                pauseOnRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        });
    }

    /**
     * Holds results from now on (call from onPause).
     */
    public void pause() {
        m_is_paused = true;
    }

    /**
     * Handles the held results, once each, and then each result as it comes (call from
     * onResume).
     */
    public void resume() {
        m_is_paused = false;
        while (!m_is_paused && !m_held.isEmpty()) {
            m_held.remove(0).run();
        }
    }

    protected abstract void pauseOnActivityResult(int requestCode, int resultCode, Intent data);

    protected void pauseOnRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
    }

    private void handle(Runnable result) {
        if (m_is_paused) {
            m_held.add(result);
        } else {
            result.run();
        }
    }
}
