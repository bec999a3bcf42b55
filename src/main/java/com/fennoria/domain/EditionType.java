package com.fennoria.domain;

/**
 * 製品の系統。FennoRiaEdition(パッケージ名から決まる)を課金状態を除いてまとめたもの。
 * Java の enum なので isXxx は Kotlin から isXxx と isXxx() の両方で呼べる。
 */
public enum EditionType {
    Full,
    ついぺんリサーチ,
    ぞーぺん;

    public boolean isFull() {
        return this == Full;
    }

    public boolean isついぺんリサーチ() {
        return this == ついぺんリサーチ;
    }

    public boolean isぞーぺん() {
        return this == ぞーぺん;
    }

    public boolean isぞーぺんorFull() {
        return this == ぞーぺん || this == Full;
    }
}
