package com.bravivio.androidsdk;

/**
 * Runtime environment
 */
public enum Environment {
    /**
     * Development environment
     */
    DEVELOPMENT,
    /**
     * Test environment
     */
    SANDBOX,
    /**
     * Production environment
     */
    PRODUCTION
}
