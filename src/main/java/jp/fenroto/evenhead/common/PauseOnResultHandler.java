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

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        handle(new ActivityResult(requestCode, resultCode, data));
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        handle(new PermissionsResult(requestCode, permissions, grantResults));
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

    private class ActivityResult implements Runnable {
        private final int m_request_code;
        private final int m_result_code;
        private final Intent m_data;

        private ActivityResult(int requestCode, int resultCode, Intent data) {
            m_request_code = requestCode;
            m_result_code = resultCode;
            m_data = data;
        }

        @Override
        public void run() {
            pauseOnActivityResult(m_request_code, m_result_code, m_data);
        }
    }

    private class PermissionsResult implements Runnable {
        private final int m_request_code;
        private final String[] m_permissions;
        private final int[] m_grant_results;

        private PermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            m_request_code = requestCode;
            m_permissions = permissions;
            m_grant_results = grantResults;
        }

        @Override
        public void run() {
            pauseOnRequestPermissionsResult(m_request_code, m_permissions, m_grant_results);
        }
    }
}
