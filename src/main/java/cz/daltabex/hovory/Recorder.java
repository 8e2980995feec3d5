/*
 * Records 16-bit mono PCM at 44.1 kHz from a microphone, optionally amplifies it, encodes it to
 * AAC and writes it as an MPEG-4 file into the given file descriptor. start() sets the running
 * flag and runs the whole pipeline on a new thread. stop() only clears that flag; the worker then
 * sends end-of-stream to the encoder, drains it, and releases the recorder, codec and muxer. The
 * listener gets the result once, from the worker thread.
 */
package cz.daltabex.hovory;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * Záznam z mikrofonu do AAC/M4A (44,1 kHz, mono).
 *
 * Volitelně zesiluje signál; s automatickou úrovní se zesílení řídí obálkou signálu
 * (rychlý nárůst, pomalý pokles) tak, aby vrcholy mířily k cílové úrovni. Výstup je
 * vždy omezený přes tanh, aby nepřetekl rozsah 16 bitů.
 */
final class Recorder implements Runnable {

    /**
     * onDone runs on the worker thread after cleanup. saved is true only if at least one encoded
     * sample was written and muxer.stop() did not throw. peak is the largest absolute input sample
     * before gain, up to 32768.
     */
    interface Listener {
        void onDone(boolean saved, long lengthMs, int peak, String error);
    }

    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;

    private final boolean autoLevel;
    private final FileDescriptor fd;
    private final Listener listener;
    private final int source;
    private final float gain;

    /**
     * Written by the caller's thread in start()/stop() and read by the worker, hence volatile.
     */
    private volatile boolean running;

    /** Zdroj, který se nakonec podařilo otevřít. */
    volatile int usedSource = -1;

    Recorder(FileDescriptor fd, int source, int gainDb, boolean autoLevel, Listener listener) {
        this.autoLevel = autoLevel;
        this.fd = fd;
        this.source = source;
        // Converts decibels to an amplitude factor: 0 dB gives 1.0 and 6 dB about 1.995. Only
        // factors above 1.001 change the samples in run().
        this.gain = (float) Math.pow(10.0, gainDb / 20.0);
        this.listener = listener;
    }

    void start() {
        running = true;
        // All recording, encoding and file writing happen in run() on this thread.
        new Thread(this, "kp-rec").start();
    }

    void stop() {
        // Returns at once. The loop notices the flag at its next free input buffer and finishes
        // asynchronously.
        running = false;
    }

    // Zkusí požadovaný zdroj, pak VOICE_RECOGNITION a nakonec MIC.
    private AudioRecord open(int wanted, int bufSize) {
        // If wanted equals one of the fallbacks, that source is tried twice. usedSource stays -1
        // when none opens.
        int[] sources = { wanted, MediaRecorder.AudioSource.VOICE_RECOGNITION, MediaRecorder.AudioSource.MIC };
        for (int src : sources) {
            AudioRecord a = null;
            try {
                a = new AudioRecord(src, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize);
                // A constructor can return without throwing but still be uninitialized, so the
                // state is checked. A failed instance is released before the next source is tried.
                if (a.getState() == AudioRecord.STATE_INITIALIZED) {
                    usedSource = src;
                    return a;
                }
            } catch (Throwable ignored) {
            }
            if (a != null) {
                try {
                    a.release();
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    @Override
    public void run() {
        AudioRecord rec = null;
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        boolean muxStarted = false;
        boolean ok = false;
        String error = null;
        long samples = 0;
        int peakRaw = 0;
        try {
            // A zero or negative value means this rate or format is unsupported.
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBuf <= 0) throw new IllegalStateException("Zařízení nepodporuje záznam 44,1 kHz");
            // Uses four times the minimum buffer, but never less than 16384 bytes.
            rec = open(source, Math.max(minBuf * 4, 16384));
            if (rec == null) throw new IllegalStateException("Mikrofon se nepodařilo otevřít");

            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            // The muxer cannot be started yet. A track can only be added once the encoder reports
            // its output format.
            muxer = new MediaMuxer(fd, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            rec.startRecording();
            if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("Záznam z mikrofonu se nespustil");
            }

            byte[] buf = new byte[4096];
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Aktuální zesílení; s automatickou úrovní začíná nejvýš na 4×.
            float g = autoLevel ? Math.min(gain, 4f) : gain;

            // Obálka signálu: okamžitě roste, pomalu klesá.
            float smooth = 0f;
            // Level the envelope is steered toward, out of a full scale of 32767.
            final float COMP_TARGET = 12000f;
            final float ATTACK_A  = 0.01f;      // rychlé snížení zesílení
            final float RELEASE_A = 0.0005f;    // pomalý návrat zesílení

            boolean writerDone = false, eos = false;
            int track = -1;
            // Počet prázdných čekání na výstup po odeslání konce vstupu.
            int eosIdle = 0;

            while (!writerDone) {
                if (!eos) {
                    int ii = codec.dequeueInputBuffer(10_000);
                    if (ii >= 0) {
                        ByteBuffer input = codec.getInputBuffer(ii);
                        // The timestamp comes from the number of samples already queued. For
                        // example, 44100 samples give 1,000,000 µs.
                        long ptsUs = samples * 1_000_000L / SAMPLE_RATE;
                        // End-of-stream goes in an empty buffer, so no audio is read after stop().
                        if (!running || input == null) {
                            codec.queueInputBuffer(ii, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eos = true;
                        } else {
                            input.clear();
                            // Rounds down to whole 16-bit samples, so 4095 becomes 4094.
                            int want = Math.min(buf.length, input.remaining()) & ~1;
                            int read = rec.read(buf, 0, want);
                            if (read < 0) {
                                throw new IllegalStateException("Chyba čtení z mikrofonu (" + read + ")");
                            }
                            read &= ~1;
                            for (int i = 0; i < read; i += 2) {
                                // Builds a little-endian sample: the low byte is masked and the
                                // high byte keeps its sign.
                                short s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
                                // s is promoted to int, so -32768 yields 32768 without
                                // overflowing.
                                int v = s < 0 ? -s : s;
                                if (v > peakRaw) peakRaw = v;
                                float target = gain;
                                if (target > 1.001f) {
                                    if (autoLevel) {
                                        // The envelope jumps to any larger sample. Otherwise it
                                        // decays by 0.99992 per sample, to about 3% after one
                                        // second at 44.1 kHz.
                                        if (v > smooth) smooth = v;
                                        else smooth *= 0.99992f;
                                        if (smooth > 60f) {
                                            // Zesílení, které by obálku dotáhlo na cílovou úroveň,
                                            // nejvýš nastavené a nejméně 1×.
                                            float wanted = COMP_TARGET / smooth;
                                            // Example with gain 8: an envelope of 3000 gives 4,
                                            // and 1000 gives 12, which is capped at 8. An envelope
                                            // of 20000 gives 0.6, which is raised to 1.
                                            if (!(wanted > target)) target = wanted;
                                            if (target < 1f) target = 1f;
                                        } else {
                                            // V tichu se zesílení nemění.
                                            target = g;
                                        }
                                        // g moves 1% of the gap per sample when lowering and 0.05%
                                        // when raising. Loud onsets are tamed quickly, and the
                                        // gain recovers slowly.
                                        g += (target - g) * (target < g ? ATTACK_A : RELEASE_A);
                                    }
                                    // Omezení vrcholů: pro malé vstupy téměř lineární.
                                    final double LIM = 32767.0;
                                    // Example: s = 10000 with g = 4 gives tanh(1.22) × 32767,
                                    // about 27500. The result always stays inside the 16-bit
                                    // range.
                                    double out = Math.tanh((s * g) / LIM) * LIM;
                                    int o = (int) Math.round(out);
                                    // Writes the result back little-endian into the same bytes, so
                                    // the encoder receives the processed audio.
                                    buf[i] = (byte) o;
                                    buf[i + 1] = (byte) (o >> 8);
                                }
                            }
                            input.put(buf, 0, read);
                            codec.queueInputBuffer(ii, 0, read, ptsUs, 0);
                            // Each sample is two bytes, so this counts mono samples and drives
                            // both the timestamps and the reported length.
                            samples += read / 2;
                        }
                    }
                }

                // Vybrat vše, co enkodér právě nabízí.
                while (true) {
                    // While recording, this does not wait, so microphone reads are not delayed.
                    // After end-of-stream, it waits up to 10 ms per attempt.
                    int oi = codec.dequeueOutputBuffer(info, eos ? 10_000 : 0);
                    if (oi == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // After 300 empty waits (about 3 s), the loop ends even if no
                        // end-of-stream buffer ever arrives.
                        if (eos && ++eosIdle > 300) writerDone = true;
                        break;
                    }
                    if (oi == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        if (!muxStarted) {
                            // The track is added and the muxer started only once. Later format
                            // changes are ignored.
                            track = muxer.addTrack(codec.getOutputFormat());
                            muxer.start();
                            muxStarted = true;
                        }
                    } else if (oi >= 0) {
                        ByteBuffer out = codec.getOutputBuffer(oi);

                        // Konfigurační data kodeku se nezapisují jako vzorek.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Setting the size to zero skips the write below, but the buffer is
                            // still released and its flags checked.
                            info.size = 0;
                        }
                        // Encoded data that arrives before the muxer has started is discarded.
                        if (out != null && info.size > 0 && muxStarted) {
                            out.position(info.offset);
                            out.limit(info.offset + info.size);
                            muxer.writeSampleData(track, out, info);
                            ok = true;
                        }
                        codec.releaseOutputBuffer(oi, false);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            writerDone = true;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Keeps only the message, or the exception's text if it has none. A failure at any
            // step ends the loop here.
            error = t.getMessage() != null ? t.getMessage() : t.toString();
        } finally {
            // Each release sits in its own try, so one failing call does not prevent the others.
            if (rec != null) {
                try { rec.stop(); } catch (Throwable ignored) {}
                try { rec.release(); } catch (Throwable ignored) {}
            }
            if (codec != null) {
                try { codec.stop(); } catch (Throwable ignored) {}
                try { codec.release(); } catch (Throwable ignored) {}
            }
            if (muxer != null) {
                if (muxStarted) {
                    // If the muxer cannot finalize the file, the recording counts as not saved.
                    try { muxer.stop(); } catch (Throwable t) { ok = false; }
                }
                try { muxer.release(); } catch (Throwable ignored) {}
            }
        }
        // Reached on both success and error. The length is samples × 1000 / 44100, so 441000
        // samples give 10000 ms.
        listener.onDone(ok, samples * 1000 / SAMPLE_RATE, peakRaw, error);
    }
}
