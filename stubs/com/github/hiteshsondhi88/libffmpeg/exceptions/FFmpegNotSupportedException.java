/*
 * Stand-in for the FFmpeg Android library's exception for a machine that can't run ffmpeg.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
