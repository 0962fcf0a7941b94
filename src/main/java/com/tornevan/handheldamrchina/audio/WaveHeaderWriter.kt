/*
 * Builds the 44-byte RIFF/WAVE header for uncompressed audio and writes it at the stream's current
 * position. Every multi-byte field is stored little-endian by masking and shifting one byte at a
 * time. The format code, block align and byte rate are all derived from the sample width, so the
 * caller supplies only the rate, width, channel count and data length.
 */
package com.tornevan.handheldamrchina.audio

import java.io.FileOutputStream
import java.io.IOException

object WaveHeaderWriter {

    @Throws(IOException::class)
    fun writeHeader(sampleRate: Int, sampleWidth: Int, numChannels: Int, audioSize: Long, out: FileOutputStream) {
        // Example: 16-bit mono at 44100 Hz gives 16 * 44100 * 1 / 8 = 88200 bytes per second.
        val byteRate = (sampleWidth * sampleRate * numChannels / 8).toLong()

        // The RIFF size leaves out its own 8-byte tag and size field, which leaves the remaining
        // 36 header bytes plus the data.
        val totalDataLen = audioSize + 36

        val bitsPerSample = sampleWidth.toLong()
        val format = getFormatCode(sampleWidth)

        val header = ByteArray(44)
        header[0] = 'R'.code.toByte() // RIFF
        header[1] = 'I'.code.toByte()
        header[2] = 'F'.code.toByte()
        header[3] = 'F'.code.toByte()
        header[4] = (totalDataLen and 0xff).toByte()
        header[5] = (totalDataLen shr 8 and 0xff).toByte()
        header[6] = (totalDataLen shr 16 and 0xff)
            .toByte()
        header[7] = (totalDataLen shr 24 and 0xff)
            .toByte()
        header[8] = 'W'.code.toByte() // WAVE
        header[9] = 'A'.code.toByte()
        header[10] = 'V'.code.toByte()
        header[11] = 'E'.code.toByte()
        header[12] = 'f'.code.toByte() // 'fmt ' chunk
        header[13] = 'm'.code.toByte()
        header[14] = 't'.code.toByte()
        header[15] = ' '.code.toByte()
        header[16] = 16 // 4 bytes: size of 'fmt ' chunk
        header[17] = 0
        header[18] = 0
        header[19] = 0
        header[20] = format
        header[21] = 0
        header[22] = numChannels.toByte()
        header[23] = 0
        // 44100 is 0xAC44, so header[24..27] become 0x44, 0xAC, 0, 0.
        header[24] = (sampleRate and 0xff).toByte()
        header[25] = (sampleRate shr 8 and 0xff).toByte()
        header[26] = (sampleRate shr 16 and 0xff)
            .toByte()
        header[27] = (sampleRate shr 24 and 0xff)
            .toByte()
        header[28] = (byteRate and 0xff).toByte()
        header[29] = (byteRate shr 8 and 0xff).toByte()
        header[30] = (byteRate shr 16 and 0xff).toByte()
        header[31] = (byteRate shr 24 and 0xff).toByte()
        header[32] = (numChannels * sampleWidth / 8)
            .toByte() // block align
        header[33] = 0
        header[34] = bitsPerSample.toByte() // bits per sample
        header[35] = 0
        header[36] = 'd'.code.toByte() //data
        header[37] = 'a'.code.toByte()
        header[38] = 't'.code.toByte()
        header[39] = 'a'.code.toByte()
        // Only the low 32 bits of audioSize are stored, because the field is four bytes wide.
        header[40] = (audioSize and 0xff).toByte()
        header[41] = (audioSize shr 8 and 0xff).toByte()
        header[42] = (audioSize shr 16 and 0xff)
            .toByte()
        header[43] = (audioSize shr 24 and 0xff)
            .toByte()

        out.write(header, 0, 44)
    }

    /**
     * Width 32 is marked as IEEE float (3); widths 8 and 16, and any other width, are marked as
     * integer PCM (1).
     */
    private fun getFormatCode(sampleWidth: Int): Byte {
        val format = when (sampleWidth) {
            8 -> 1 // PCM
            16 -> 1
            32 -> 3 // IEEE
            else -> 1
        }

        return format.toByte()
    }
}
