package com.welberex.marketing.moregames;

/**
 * The tab a game is listed in, as named by the catalogue's "categories".
 */
public enum GameCategory {
    POPULAR, SPECIAL
}
