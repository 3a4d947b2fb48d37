package xyz.midezo.kyvereco.model;

/**
 * Economy plugins that balances can be migrated from.
 */
public enum EconomyType {
    /**
     * Each constant needs a case in MigrationManager.migrateAll.
     */
    ESSENTIALS
}
