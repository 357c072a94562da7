/*
 * Stand-in for the device's memory-mapped reading of an APK while its v2/v3 signature is checked:
 * the platform's own reader wraps mapped memory in a buffer class that the JDK keeps private, so
 * this reads the same bytes of the same file into a plain buffer and hands them on.
 */
package ru.teltaren.club.stubs;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMappedApkData {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws Exception {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long start = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // The descriptor belongs to the verifier, so the channel is left open.
        FileChannel channel = new FileInputStream(fd).getChannel();
        while (buffer.hasRemaining()) if (channel.read(buffer, start + buffer.position()) < 0) throw new EOFException();
        buffer.flip();
        Method consume = Class.forName("android.util.apk.DataDigester").getMethod("consume", ByteBuffer.class);
        consume.setAccessible(true);
        consume.invoke(digester, buffer);
    }
}
