/*
 * Stand-in for the device's MPEG-4 muxer (Robolectric's own shadow writes only to a path): writes
 * each encoded sample, as it comes, into the file descriptor that MediaMuxer was given.
 */
package cz.daltabex.hovory;

import android.media.MediaMuxer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaMuxer.class)
public class MuxerStub {
    private static final Map<Long, FileOutputStream> OUT = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT = new AtomicLong();

    @Implementation
    protected static long nativeSetup(FileDescriptor fd, int format) {
        long id = NEXT.incrementAndGet();
        OUT.put(id, new FileOutputStream(fd));
        return id;
    }

    @Implementation
    protected static int nativeAddTrack(long id, String[] keys, Object[] values) {
        return 0;
    }

    /**
     * Appends only the raw sample bytes, with no MPEG-4 boxes, timestamps or flags, unlike the
     * real MediaMuxer, which writes a playable MPEG-4 container.
     */
    @Implementation
    protected static void nativeWriteSampleData(long id, int track, ByteBuffer buf, int offset,
            int size, long ptsUs, int flags) {
        byte[] b = new byte[size];
        buf.position(offset);
        buf.get(b);
        try {
            OUT.get(id).write(b);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected static void nativeStop(long id) {
        OUT.remove(id);
    }
}
