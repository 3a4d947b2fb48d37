package xyz.midezo.kyvereco.model;

/**
 * A player name typed as a command argument, resolved later by PlayerUtils.
 */
public record PlayerName(String name) {
}
