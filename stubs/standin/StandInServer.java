// Stand-in for a Minecraft server, which cannot be had here: it loads the plugin that plugin.yml names,
// turns console lines into the events and commands a server would raise, and prints what players see.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Set<String> PLAYER_LINES = Set.of("chat", "cmd", "sign", "book", "anvil");

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final ExecutorService async = Executors.newCachedThreadPool();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread main = Thread.currentThread();
    private final Map<Method, Listener> handlers = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<BanList.Type, Bans> bans = Map.of(BanList.Type.NAME, new Bans(), BanList.Type.IP, new Bans());
    private final Set<String> labels = new HashSet<>();
    private final World world = () -> "world";
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            tell(getName(), message);
        }

        public boolean hasPermission(String name) {
            return true;
        }

        public String getName() {
            return "CONSOLE";
        }
    };
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + record.getLoggerName() + "] " + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out)
                .run(new BufferedReader(new InputStreamReader(System.in)));
    }

    // Enables the plugin, takes console lines until "stop" or the end of input, then disables it.
    public void run(BufferedReader input) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        description.getCommands().forEach((name, command) -> {
            labels.add(name);
            if (command.get("aliases") instanceof List<?> aliases) {
                aliases.forEach(alias -> labels.add(alias.toString()));
            }
        });
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        out.println("Enabling " + description.getName() + " v" + description.getVersion());
        plugin.setEnabled(true);
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); ) {
            if (!line.isBlank()) {
                console(line.trim());
            }
            // Main-thread tasks run between lines, as between a server's ticks.
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
        }
        out.println("Disabling " + description.getName());
        plugin.setEnabled(false);
        async.shutdown();
        async.awaitTermination(30, TimeUnit.SECONDS);
    }

    private void console(String line) throws Exception {
        String[] words = line.split(" ", 3);
        if (words[0].equals("join") && words.length > 1) {
            join(words[1], words.length > 2 && words[2].equals("op"));
        } else if (PLAYER_LINES.contains(words[0]) && words.length > 1) {
            StandInPlayer player = players.get(words[1]);
            if (player == null) {
                out.println("No player " + words[1] + " is online");
            } else {
                act(player, words[0], words.length > 2 ? words[2] : "");
            }
        } else if (!fire(new ServerCommandEvent(console, line)).isCancelled()) {
            dispatch(console, line);
        }
    }

    private void join(String name, boolean op) {
        StandInPlayer player = new StandInPlayer(name, op);
        String address = player.getAddress().getAddress().getHostAddress();
        if (bans.get(BanList.Type.NAME).isBanned(name) || bans.get(BanList.Type.IP).isBanned(address)) {
            out.println(name + " can't join: banned");
            return;
        }
        players.put(name, player);
        // Printed before the join event fires; on a server the join message belongs to the event,
        // and handlers can change it.
        out.println(name + " joined the game");
        fire(new PlayerJoinEvent(player));
    }

    private void act(StandInPlayer player, String action, String text) throws Exception {
        String[] parts = text.split("\\|");
        switch (action) {
            case "chat" -> {
                // Chat comes off the main thread, as on a server; waiting keeps the output in order.
                if (!async.submit(() -> fire(new AsyncPlayerChatEvent(player, text))).get().isCancelled()) {
                    out.println("<" + player.getName() + "> " + text);
                }
            }
            case "cmd" -> {
                if (!fire(new PlayerCommandPreprocessEvent(player, text)).isCancelled()) {
                    dispatch(player, text.replaceFirst("^/", ""));
                }
            }
            // Any number of lines, split at the | character; a server's sign has four.
            case "sign" -> out.println(fire(new SignChangeEvent(player, parts)).isCancelled() ? "sign cancelled" : "sign placed");
            case "book" -> {
                BookMeta book = new BookMeta() {
                    public String getTitle() {
                        return parts[0];
                    }

                    public List<String> getPages() {
                        return Arrays.asList(parts).subList(1, parts.length);
                    }

                    public String getDisplayName() {
                        return null;
                    }
                };
                out.println(fire(new PlayerEditBookEvent(player, book)).isCancelled() ? "book cancelled" : "book saved");
            }
            default -> {
                ItemStack item = new ItemStack();
                item.setItemMeta(() -> text);
                InventoryView view = new InventoryView() {
                    public HumanEntity getPlayer() {
                        return player;
                    }
                };
                ItemStack result = fire(new PrepareAnvilEvent(view, item)).getResult();
                out.println("anvil result: " + (result == null ? "none" : result.getItemMeta().getDisplayName()));
            }
        }
    }

    // The plugin's command and its aliases go to onCommand; a server would know others, this one doesn't.
    private void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        if (labels.contains(words[0].toLowerCase())) {
            plugin.onCommand(sender, new Command() { }, words[0], Arrays.copyOfRange(words, 1, words.length));
        } else {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        }
    }

    private void tell(String name, String message) {
        out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }

    private <T extends Event> T fire(T event) {
        // Handlers run in registration order. There are no priorities and ignoreCancelled is not
        // honoured, so every matching handler sees even a cancelled event.
        handlers.forEach((method, listener) -> {
            if (method.getParameterTypes()[0].isInstance(event)) {
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + listener, e.getCause());
                }
            }
        });
        return event;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public methods; Bukkit also scans declared ones, so a non-public
        // handler is missed here.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.put(method, listener);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        // Queued to run between console lines, with no check that the plugin is enabled, unlike
        // Bukkit's scheduler.
        tasks.add(task);
        return new BukkitTask() { };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        async.execute(task);
        return new BukkitTask() { };
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends BanList<?>> T getBanList(BanList.Type type) {
        return (T) bans.get(type);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    private class Bans implements BanList<String> {
        private final Set<String> targets = new HashSet<>();

        @Override
        public BanEntry<String> addBan(String target, String reason, Date expires, String source) {
            targets.add(target);
            // expires and source are ignored, so every ban here is permanent.
            out.println("banned " + target + ": " + reason);
            return new BanEntry<>() { };
        }

        @Override
        public boolean isBanned(String target) {
            return targets.contains(target);
        }
    }

    // Every player stands at the same spot between blocks, so formatLocation has fractions to round.
    private class StandInPlayer implements Player {
        private final String name;
        private final boolean op;
        private final UUID uuid = UUID.randomUUID();
        private final Location location = new Location(world, 10.6, 64.0, -2.5);

        StandInPlayer(String name, boolean op) {
            this.name = name;
            this.op = op;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return name;
        }

        public UUID getUniqueId() {
            return uuid;
        }

        public Location getLocation() {
            return location;
        }

        public World getWorld() {
            return world;
        }

        public InetSocketAddress getAddress() {
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000);
        }

        /**
         * Removes the player without firing any kick or quit event.
         */
        public void kickPlayer(String message) {
            if (Thread.currentThread() != main) {
                throw new IllegalStateException("Asynchronous player kick!");
            }
            players.remove(name);
            out.println(name + " was kicked: " + message);
        }

        public void sendMessage(String message) {
            tell(name, message);
        }

        public boolean hasPermission(String permission) {
            // Op grants every permission and non-op none; a server also applies the permission
            // defaults from plugin.yml.
            return op;
        }
    }
}
