/*
 * Stand-in for the FFmpeg Android library's exception for a second command while one runs.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
}
