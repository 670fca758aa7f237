/*
 * Names the stored data format versions the program tells apart.
 */
package jp.fenroto.evenhead.kodukai.data;

public enum DataVersion {
    VER100_NOBANK,
    VER100_BANK,
    VER110,
    VER120
}
