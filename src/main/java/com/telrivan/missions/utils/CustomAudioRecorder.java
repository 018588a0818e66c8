/*
 * Records the microphone into a WAV file with android.media.AudioRecord. The source, sample rate,
 * channel configuration and 8- or 16-bit PCM encoding are fixed at construction; setAudioPath
 * names the file and startRecorder begins a recording on a thread of its own, which writes a WAV
 * header and then the PCM samples as they arrive. The recorder has three states: 1 recording,
 * 2 stopped (also the state of a new recorder) and 3 recording continued. Setting state 2 ends
 * the recording: the thread stops the AudioRecord, writes the final sizes into the header and
 * reports onStop. With a size cap set, the recording also ends when the file reaches it, after
 * the MaxFileSizeReachedListener is told (on the recording thread). onStop and onError are
 * reported on the main thread.
 */
package com.telrivan.missions.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class CustomAudioRecorder {

    public static final int STATE_RECORDING = 1;
    public static final int STATE_STOPPED = 2;
    public static final int STATE_RESUMED = 3;

    /**
     * Size of the canonical PCM WAV header (RIFF, fmt and data chunk headers).
     */
    private static final int WAV_HEADER_SIZE = 44;

    private final int audioSource;
    private final int sampleRate;
    private final int channelConfig;
    private final int audioFormat;
    private final int channels;
    private final int bitsPerSample;
    /**
     * Bytes of one sample on every channel.
     */
    private final int frameSize;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile int recorderState = STATE_STOPPED;
    private String audioPath;
    /**
     * Largest file, header included, in bytes; 0 or less means no cap.
     */
    private volatile long maxFileSizeInBytes;
    private MaxFileSizeReachedListener maxFileSizeReachedListener;
    private Thread recordingThread;

    public CustomAudioRecorder(int audioSource, int sampleRate, int channelConfig, int audioFormat) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.channels = Math.max(1, Integer.bitCount(channelConfig));
        switch (audioFormat) {
            case AudioFormat.ENCODING_PCM_8BIT:
                bitsPerSample = 8;
                break;
            case AudioFormat.ENCODING_PCM_16BIT:
            case AudioFormat.ENCODING_DEFAULT:
                bitsPerSample = 16;
                break;
            default:
                throw new IllegalArgumentException("Only 8- and 16-bit PCM can be written as WAV: " + audioFormat);
        }
        frameSize = channels * (bitsPerSample / 8);
    }

    public void setAudioPath(String audioPath) {
        this.audioPath = audioPath;
    }

    public void setThreadMaxFileSizeInBytes(long maxFileSizeInBytes) {
        this.maxFileSizeInBytes = maxFileSizeInBytes;
    }

    public void setMaxFileSizeReachedListener(MaxFileSizeReachedListener listener) {
        this.maxFileSizeReachedListener = listener;
    }

    /**
     * 1 recording, 2 stopped, 3 recording continued.
     */
    public int getRecorderState() {
        return recorderState;
    }

    /**
     * 2 ends a running recording (the file is completed on the recording thread, then onStop is
     * reported). 1 and 3 mark a running recording as recording or continued; while stopped they
     * change nothing, since only startRecorder opens a new file.
     */
    public synchronized void setRecorderState(int state) {
        if (state != STATE_RECORDING && state != STATE_STOPPED && state != STATE_RESUMED) {
            throw new IllegalArgumentException("Unknown recorder state " + state);
        }
        if (recorderState == STATE_STOPPED && state != STATE_STOPPED) {
            return;
        }
        changeState(state);
    }

    /**
     * Starts a new recording into the file set with setAudioPath, replacing its contents. Ignored
     * while a recording is running. Failures, at start or while recording, reach
     * listener.onError and leave the recorder stopped.
     */
    public void startRecorder(final AudioRecorderEventListener listener) {
        if (recorderState != STATE_STOPPED) {
            return;
        }
        final AudioRecord audioRecord;
        final RandomAccessFile file;
        final int bufferSize;
        try {
            // A recording that was just stopped may still be completing its file.
            Thread previous = recordingThread;
            if (previous != null && previous.isAlive()) {
                previous.join();
            }
            if (audioPath == null || audioPath.isEmpty()) {
                throw new IllegalStateException("No audio file path set");
            }
            int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            if (minBufferSize <= 0) {
                throw new IllegalStateException("Recording parameters not supported (" + minBufferSize + ")");
            }
            // At least a tenth of a second of samples per read.
            bufferSize = Math.max(minBufferSize, sampleRate * frameSize / 10);
            audioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, audioFormat, bufferSize * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                throw new IllegalStateException("AudioRecord could not be initialized");
            }
            File target = new File(audioPath);
            if (target.getParentFile() != null && !target.getParentFile().exists()) {
                target.getParentFile().mkdirs();
            }
            try {
                file = new RandomAccessFile(target, "rw");
                file.setLength(0);
                writeWavHeader(file, 0);
                audioRecord.startRecording();
            } catch (IOException | RuntimeException e) {
                audioRecord.release();
                throw e;
            }
        } catch (final Exception e) {
            postError(listener, e);
            return;
        }

        changeState(STATE_RECORDING);
        // The recording's time starts here, not when the thread gets to run.
        final long startMs = SystemClock.elapsedRealtime();
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(audioRecord, file, bufferSize, startMs, listener);
            }
        }, "CustomAudioRecorder");
        recordingThread.start();
    }

    /**
     * Body of the recording thread: copies samples into the file until the state turns 2 or the
     * size cap is met, then completes the file and reports.
     */
    private void record(AudioRecord audioRecord, RandomAccessFile file, int bufferSize, long startMs,
            final AudioRecorderEventListener listener) {
        byte[] buffer = new byte[bufferSize];
        long byteRate = (long) sampleRate * frameSize;
        long dataSize = 0;
        Exception failure = null;
        try {
            while (recorderState != STATE_STOPPED) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    throw new IOException("AudioRecord read failed with code " + read);
                }
                if (read == 0) {
                    continue;
                }
                long cap = maxFileSizeInBytes;
                boolean capReached = false;
                if (cap > 0 && WAV_HEADER_SIZE + dataSize + read >= cap) {
                    // Only whole frames up to the cap are kept.
                    long room = Math.max(0, cap - WAV_HEADER_SIZE - dataSize);
                    read = (int) (room - room % frameSize);
                    capReached = true;
                }
                if (read > 0) {
                    file.write(buffer, 0, read);
                    dataSize += read;
                }
                if (capReached) {
                    changeState(STATE_STOPPED);
                    if (maxFileSizeReachedListener != null) {
                        maxFileSizeReachedListener.onFileSizeReached(this);
                    }
                    break;
                }
                // A source that delivers samples faster than real time (one that does not block,
                // as on a device without a microphone) is held to real time, so the file never
                // holds more audio than time has passed. The time is the device's SystemClock.
                long aheadMs = dataSize * 1000 / byteRate - (SystemClock.elapsedRealtime() - startMs);
                if (aheadMs > 0) {
                    Thread.sleep(aheadMs);
                }
            }
        } catch (Exception e) {
            failure = e;
        } finally {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
                // Not recording any more; release below still frees it.
            }
            audioRecord.release();
            try {
                writeWavHeader(file, dataSize);
                file.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                }
            }
        }
        changeState(STATE_STOPPED);
        if (failure != null) {
            postError(listener, failure);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onStop();
                    }
                }
            });
        }
    }

    private synchronized void changeState(int state) {
        recorderState = state;
    }

    private void postError(final AudioRecorderEventListener listener, final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    /**
     * Writes the 44-byte PCM WAV header at the start of the file for dataSize bytes of samples
     * and leaves the file pointer after the samples.
     */
    private void writeWavHeader(RandomAccessFile file, long dataSize) throws IOException {
        byte[] header = new byte[WAV_HEADER_SIZE];
        putAscii(header, 0, "RIFF");
        putIntLE(header, 4, (int) (36 + dataSize));
        putAscii(header, 8, "WAVE");
        putAscii(header, 12, "fmt ");
        putIntLE(header, 16, 16);
        putShortLE(header, 20, 1);
        putShortLE(header, 22, channels);
        putIntLE(header, 24, sampleRate);
        putIntLE(header, 28, sampleRate * frameSize);
        putShortLE(header, 32, frameSize);
        putShortLE(header, 34, bitsPerSample);
        putAscii(header, 36, "data");
        putIntLE(header, 40, (int) dataSize);
        file.seek(0);
        file.write(header);
        file.seek(WAV_HEADER_SIZE + dataSize);
    }

    private static void putAscii(byte[] target, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            target[offset + i] = (byte) text.charAt(i);
        }
    }

    private static void putIntLE(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) (value >> 16);
        target[offset + 3] = (byte) (value >> 24);
    }

    private static void putShortLE(byte[] target, int offset, int value) {
        target[offset] = (byte) value;
        target[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Told, on the recording thread, that the recording ended because the file reached its cap.
     */
    public interface MaxFileSizeReachedListener {
        void onFileSizeReached(CustomAudioRecorder audioRecorder);
    }

    /**
     * Told on the main thread how a recording started with startRecorder ended.
     */
    public interface AudioRecorderEventListener {
        void onStop();

        void onError(Exception e);
    }
}
