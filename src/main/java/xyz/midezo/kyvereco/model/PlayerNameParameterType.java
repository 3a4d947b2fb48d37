package xyz.midezo.kyvereco.model;

import xyz.midezo.libs.lamp.commands.bukkit.actor.BukkitCommandActor;
import xyz.midezo.libs.lamp.commands.node.ExecutionContext;
import xyz.midezo.libs.lamp.commands.parameter.ParameterType;
import xyz.midezo.libs.lamp.commands.stream.MutableStringStream;

/**
 * Reads one word as a {@link PlayerName}, without looking the player up.
 */
public class PlayerNameParameterType implements ParameterType<BukkitCommandActor, PlayerName> {

    @Override
    public PlayerName parse(MutableStringStream input, ExecutionContext<BukkitCommandActor> context) {
        // One unquoted word is read. The name is not checked to exist here.
        return new PlayerName(input.readUnquotedString());
    }
}
