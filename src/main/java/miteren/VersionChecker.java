/*
 * Holds the outcome of a version check in volatile fields for other threads to read.
 * handleResponse decodes a response code from a stream into status and an optional message,
 * buildPacket writes the request, readOwnJarBytes hashes this class's own code-source file and
 * logResult reports the outcome. Until a response is handled, status stays 1, which logResult
 * reports as error 0.
 */
package miteren;

import miteren.util.ByteCipher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.URISyntaxException;

public final class VersionChecker
{
    // 9: up to date, 10: outdated, anything else: failure code + 1
    volatile int status = 1;
    /**
     * Set only by response codes 4 to 6; readers split it into lines.
     */
    volatile String serverMessage;

    /**
     * Handled codes return 0, except code 3, which returns an int read from the stream; unknown
     * codes, short data or a failed message read set status 6, reported as error 5.
     */
    final int handleResponse(DatagramSocket socket, DataInputStream in, int code) throws IOException
    {
        switch (code)
        {
            case 0:
                this.status = 9;
                return 0;

            case 1:
                this.status = 10;
                return 0;

            case 2:
                // Needs 3 bytes, a major byte and an unsigned short minor; with local 1.13, remote
                // 1.14 or 2.0 gives outdated, while 1.13 or 0.99 gives up to date.
                if (in.available() < 3)
                {
                    break;
                }
                else
                {
                    int remoteMajor = in.read();
                    int remoteMinor = in.readShort() & 65535;
                    int majorVersion = getLocalMajorVersion();

                    if (remoteMajor > majorVersion || remoteMajor == majorVersion && remoteMinor > getLocalMinorVersion())
                    {
                        this.status = 10;
                    }
                    else
                    {
                        this.status = 9;
                    }

                    return 0;
                }

            case 3:
                if (in.available() < 4)
                {
                    break;
                }
                else
                {
                    return in.readInt();
                }

            case 4:
            case 5:
            case 6:
                // A message precedes the actual response code.
                try
                {
                    this.serverMessage = in.readUTF();
                    // Maps 4, 5 and 6 to 0, 1 and 2 after the message is read; the nested call's
                    // return value is ignored, so 0 is returned even if the nested data was short.
                    this.handleResponse(socket, in, code - 4);
                    return 0;
                }
                catch (IOException e)
                {
                    break;
                }

            default:
                break;
        }

        this.status = 6;
        return 0;
    }

    private static int getLocalMajorVersion()
    {
        // indexOf(46) finds '.', so "1.13" gives major 1 and minor 13; minors compare as integers,
        // so 1.9 counts as older than 1.13.
        return Integer.parseInt("1.13".substring(0, "1.13".indexOf(46)));
    }

    private static int getLocalMinorVersion()
    {
        return Integer.parseInt("1.13".substring("1.13".indexOf(46) + 1));
    }

    /**
     * Layout: a fixed int, a zero byte, rngState, the major version byte, the minor version as a
     * short, a count byte with one byte per game version part ("1.7.10" gives 3 then 1, 7, 10),
     * then hashKey.
     */
    static byte[] buildPacket(int rngState, byte[] hashKey) throws IOException
    {
        ByteArrayOutputStream commandStream = new ByteArrayOutputStream();
        DataOutputStream byteStream;
        (byteStream = new DataOutputStream(commandStream)).writeInt(1901309091);
        byteStream.writeByte(0);
        byteStream.writeInt(rngState);
        byteStream.write(getLocalMajorVersion());
        byteStream.writeShort(getLocalMinorVersion());
        String[] gameVersionParts = "1.7.10".split("\\.");
        byteStream.write(gameVersionParts.length);
        int count = gameVersionParts.length;

        for (int index = 0; index < count; ++index)
        {
            String part = gameVersionParts[index];
            byteStream.write(Integer.valueOf(part).intValue());
        }

        byteStream.write(hashKey);
        byteStream.close();
        return commandStream.toByteArray();
    }

    final byte[] readOwnJarBytes()
    {
        File ownJar;

        try
        {
            // Resolves the file this class was loaded from.
            ownJar = new File(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        catch (URISyntaxException e)
        {
            throw new RuntimeException(e);
        }

        ByteArrayOutputStream jarBytes = new ByteArrayOutputStream();

        // A directory or unreadable location leaves jarBytes empty, so the hash is taken over zero
        // bytes; a read error logs a stack trace and hashes whatever was read.
        if (ownJar.canRead() && !ownJar.isDirectory())
        {
            byte[] buffer = new byte[4096];
            FileInputStream input = null;

            try
            {
                input = new FileInputStream(ownJar);
                int len;

                while ((len = input.read(buffer)) != -1)
                {
                    jarBytes.write(buffer, 0, len);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    // input stays null if the file could not be opened.
                    if (input != null)
                    {
                        input.close();
                    }
                }
                catch (IOException e)
                {
                    ;
                }
            }
        }

        return ByteCipher.hash(jarBytes.toByteArray(), null);
    }

    static void logResult(VersionChecker checker)
    {
        if (checker.status == 9)
        {
            MiteRenMod.logger.info("You are using the latest suitable version.");
        }
        else if (checker.status == 10)
        {
            MiteRenMod.logger.warn("Your MiteRen version is outdated.");
        }
        else
        {
            // Status minus 1 is the reported error code, e.g. status 6 logs error 5.
            MiteRenMod.logger.warn("The version check failed, error {}.", new Object[] {Integer.valueOf(checker.status - 1)});
        }

        if (checker.serverMessage != null)
        {
            String[] lines = checker.serverMessage.split("[\\r\\n]+");
            int count = lines.length;

            for (int index = 0; index < count; ++index)
            {
                String line = lines[index];
                MiteRenMod.logger.info(line);
            }
        }
    }
}
