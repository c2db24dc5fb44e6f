/*
 * Records mono 16-bit PCM from the microphone on a background thread and hands the finished audio
 * to a Listener as Base64 on the main thread. start spawns a capture thread that first waits for
 * the previous one, opens an AudioRecord and appends each read to an in-memory buffer. stop and
 * cancel detach that buffer, and a second thread then encodes it or reports cancellation. The
 * generation counter lets late threads and queued callbacks notice that their session has ended
 * and drop out. The recorder, buffer and timing fields change under lock, while capturing is
 * volatile.
 */
package work.doora.note.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;

final class VoiceRecorder {
    private static final String TAG = "DooraNoteMic";
    private static final int CHANNELS = 1;
    /**
     * Shorter audio is reported as too short: at 16000 Hz, 600 bytes is 300 samples, about 19 ms.
     */
    private static final int MIN_PCM_BYTES = 600;
    /**
     * Tried in this order; the first rate that both initializes and starts recording is used.
     */
    private static final int[] SAMPLE_RATES = {16000, 44100, 48000};

    interface Listener {
        void onReady();

        /**
         * base64 holds raw PCM with no header; durationMs is wall-clock time since capture began.
         */
        void onStopped(String base64, long durationMs);

        void onCancelled();

        void onError(String message);
    }

    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private AudioRecord recorder;
    private Thread captureThread;
    private ByteArrayOutputStream pcm;
    private volatile boolean capturing;
    /**
     * Rate of the last recorder that opened; the stop path reads it for logging.
     */
    private int sampleRate = 16000;
    private long startedAtMs;
    // Bumped on every start/stop so stale capture threads and callbacks bail out.
    private int generation;

    VoiceRecorder(Listener listener) {
        this.listener = listener;
    }

    void start() {
        // Stops any running recorder first, and the new thread joins the old one so the mic is
        // free before it reopens it.
        Thread previousCapture = beginStopRecorder();
        final int gen = ++generation;
        captureThread = new Thread(() -> {
            joinQuietly(previousCapture);
            AudioRecord rec = openAndStart();
            if (rec == null) {
                // The error is reported only if no newer start, stop or cancel happened while the
                // mic was opening.
                if (gen == generation) {
                    emitError("无法打开麦克风");
                }
                return;
            }
            synchronized (lock) {
                // A stop that arrived during the open has already bumped generation, so the new
                // recorder is released without being published.
                if (gen != generation) {
                    releaseQuietly(rec);
                    return;
                }
                recorder = rec;
                capturing = true;
                pcm = new ByteArrayOutputStream();
                startedAtMs = System.currentTimeMillis();
            }
            // emitReady checks the generation again on the main thread, so onReady is skipped if
            // the session ended before the post ran.
            emitReady(gen);
            byte[] buf = new byte[4096];
            while (true) {
                synchronized (lock) {
                    if (!capturing || gen != generation) break;
                }
                // The read runs outside the lock, so stop and cancel can take the lock while a
                // read is blocked.
                int read = rec.read(buf, 0, buf.length);
                if (read > 0) {
                    synchronized (lock) {
                        if (pcm != null && capturing && gen == generation) {
                            pcm.write(buf, 0, read);
                        }
                    }
                } else if (read < 0) {
                    break;
                }
            }
            releaseQuietly(rec);
            synchronized (lock) {
                // The field is cleared only if it still points at this recorder, so a newer
                // session's recorder is left in place.
                if (recorder == rec) recorder = null;
            }
        }, "doora-note-mic");
        captureThread.start();
    }

    void stop() {
        finishAsync(false);
    }

    void cancel() {
        finishAsync(true);
    }

    private Thread beginStopRecorder() {
        // Cleared before the lock is taken, so the capture loop exits at its next check.
        capturing = false;
        AudioRecord rec;
        Thread old;
        synchronized (lock) {
            rec = recorder;
            // Kept in the field, so a start right after a stop still waits for this thread.
            old = captureThread;
        }
        if (rec != null) {
            try {
                rec.stop();
            } catch (Exception ignored) {}
        }
        return old;
    }

    private void finishAsync(boolean dropAudio) {
        // Bumped before the recorder stops, so the capture loop's write check rejects any bytes
        // read after this point.
        generation++;
        final Thread old = beginStopRecorder();
        // Taken now, before a following start can install its own buffer. Later writes of this
        // session are dropped by the generation check.
        final ByteArrayOutputStream session;
        final int rate;
        final long started;
        synchronized (lock) {
            session = pcm;
            rate = sampleRate;
            started = startedAtMs;
            pcm = null;
        }
        new Thread(() -> {
            // Waits up to 2 s for the capture thread to release the mic.
            joinQuietly(old);
            // The session buffer is null when stop came before the capture thread installed one,
            // for example during the mic open; stop then reports the too-short error.
            byte[] bytes = session == null ? new byte[0] : session.toByteArray();
            if (dropAudio) {
                // Cancel still waits for the join, so onCancelled comes after the mic is released
                // or after the 2 s limit.
                main.post(listener::onCancelled);
                return;
            }
            // Math.max keeps the duration at zero or above if the wall clock moved backwards.
            final long durationMs = Math.max(0, System.currentTimeMillis() - started);
            Log.i(TAG, "pcm bytes=" + bytes.length + " rate=" + rate);
            if (bytes.length < MIN_PCM_BYTES) {
                main.post(() -> listener.onError("说太短了"));
                return;
            }
            // NO_WRAP yields a single line with no inserted newlines.
            final String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            main.post(() -> listener.onStopped(base64, durationMs));
        }, "doora-note-mic-stop").start();
    }

    private AudioRecord openAndStart() {
        for (int rate : SAMPLE_RATES) {
            int min = AudioRecord.getMinBufferSize(
                    rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) continue;
            // rate * 2 bytes * channels / 5 is 200 ms of audio: 16000 * 2 * 1 / 5 = 6400 bytes,
            // used unless the minimum is larger.
            int buffer = Math.max(min, rate * 2 * CHANNELS / 5);
            AudioRecord rec = null;
            try {
                rec = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        rate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        buffer);
                // The constructor can return an uninitialized recorder instead of throwing, so
                // this rate is released and the next is tried.
                if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                    releaseQuietly(rec);
                    continue;
                }
                rec.startRecording();
                if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    releaseQuietly(rec);
                    continue;
                }
                // Written on the capture thread; finishAsync reads it under the lock.
                sampleRate = rate;
                return rec;
            } catch (SecurityException e) {
                Log.w(TAG, "mic permission missing", e);
                releaseQuietly(rec);
                return null;
            } catch (Exception e) {
                Log.w(TAG, "open " + rate + " failed", e);
                releaseQuietly(rec);
            }
        }
        return null;
    }

    private void emitReady(int gen) {
        main.post(() -> {
            if (gen == generation) listener.onReady();
        });
    }

    private void emitError(String msg) {
        main.post(() -> listener.onError(msg));
    }

    private static void joinQuietly(Thread t) {
        if (t == null) return;
        try {
            // The wait is bounded to 2 s; an interrupt restores the thread's interrupt flag.
            t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void releaseQuietly(AudioRecord rec) {
        if (rec == null) return;
        // Stop and release are guarded separately, so a failing stop still lets release run.
        try {
            rec.stop();
        } catch (Exception ignored) {}
        try {
            rec.release();
        } catch (Exception ignored) {}
    }
}
