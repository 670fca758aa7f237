package jp.fenroto.evenhead.common;

import android.os.Handler;
import android.os.Message;

/**
 * Watches the StateOfProgress of one state number and reports the outcome of the job on the
 * Handler's thread (the main looper).
 * <ul>
 * <li>While the job runs, the dialog's bar follows the job's max and value.</li>
 * <li>On success (hasMessage) the dialog is dismissed and a Message with arg1, arg2 and obj is
 * handed to the Handler.</li>
 * <li>On failure (isError) the dialog is dismissed and the error Runnable runs.</li>
 * </ul>
 * stopThread only stops the watching: the job itself goes on, and a new ProgressTask can watch
 * the same number later.
 */
public class ProgressTask extends Thread {
    private static final long POLL_INTERVAL = 50;

    private final ProgressDlg m_dlg;
    private final int m_state_no;
    private final StateOfProgress m_state;
    private final Handler m_handler;
    private final Runnable m_on_error;

    /**
     * Set by stopThread and by the delivery of the outcome. Read by this thread and by the
     * Runnables posted to the main thread.
     */
    private volatile boolean m_is_stopped = false;

    /** Last max and value sent to the dialog; used by this thread only. */
    private int m_shown_max = -1;
    private int m_shown_value = -1;

    public ProgressTask(ProgressDlg dlg, int stateNo, StateOfProgress state, Handler handler,
            Runnable onError) {
        m_dlg = dlg;
        m_state_no = stateNo;
        m_state = state;
        m_handler = handler;
        m_on_error = onError;
    }

    /**
     * Stops watching without dismissing the dialog or calling back. Safe to call more than once,
     * and after the outcome has been delivered.
     */
    public void stopThread() {
        m_is_stopped = true;
    }

    @Override
    public void run() {
        while (!m_is_stopped) {
            // Success is keyed on the message, not on end(): the job calls end() first.
            if (m_state.hasMessage(m_state_no)) {
                Message msg = Message.obtain();
                msg.arg1 = m_state.getArg1(m_state_no);
                msg.arg2 = m_state.getArg2(m_state_no);
                msg.obj = m_state.getObj(m_state_no);
                m_handler.post(new Deliver(msg));
                return;
            }
            if (m_state.isError(m_state_no)) {
                m_handler.post(new Deliver(null));
                return;
            }
            showProgress();
            try {
                sleep(POLL_INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Sends the job's progress to the dialog when it has changed. A stage of 0 steps has
     * nothing to show.
     */
    private void showProgress() {
        int max = m_state.getMax(m_state_no);
        int value = Math.min(m_state.getValue(m_state_no), max);
        if (max <= 0 || (max == m_shown_max && value == m_shown_value)) {
            return;
        }
        m_shown_max = max;
        m_shown_value = value;
        m_handler.post(new ShowProgress(max, value));
    }

    private class ShowProgress implements Runnable {
        private final int m_max;
        private final int m_value;

        private ShowProgress(int max, int value) {
            m_max = max;
            m_value = value;
        }

        @Override
        public void run() {
            if (m_is_stopped || m_dlg == null) {
                return;
            }
            m_dlg.setMax(m_max);
            m_dlg.setProgress(m_value);
        }
    }

    /**
     * Delivers the outcome on the main thread. The stop flag is checked here once more, so an
     * outcome that arrives after onPause is dropped; the next watcher delivers it instead.
     * The Message is dispatched at once rather than queued, so nothing can stop the screen in
     * between.
     */
    private class Deliver implements Runnable {
        /** null for the error outcome. */
        private final Message m_msg;

        private Deliver(Message msg) {
            m_msg = msg;
        }

        @Override
        public void run() {
            if (m_is_stopped) {
                return;
            }
            // Only one outcome, and no progress update after it.
            m_is_stopped = true;
            if (m_dlg != null) {
                m_dlg.dismiss();
            }
            if (m_msg != null) {
                m_handler.dispatchMessage(m_msg);
            } else {
                m_on_error.run();
            }
        }
    }
}
