/*
 * The kinds of player; STREAM is the only one.
 */
package com.norbelix.WAMA;

enum PlayerType {
    STREAM
}
