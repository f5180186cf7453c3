package com.beldevik.myapp;

/**
 * The kind of player the screens ask AudioService for.
 */
enum PlayerType {
    STREAM
}
