/*
 * Screens text that players produce (chat, display names at join, book titles and pages, sign
 * lines, anvil item names, and player or console commands) against a configured list of patterns.
 * On a match it blocks the action, applies a configured punishment and can report the hit to a
 * Discord webhook. Every event handler first checks the shared enabled flag and its own
 * checks.<type>.enabled key, then asks findBannedWord for the first matching pattern, then calls
 * handlePunishment and sendWebhookMessage. The pattern list, the loaded configuration, the flag
 * and the webhook client are shared fields that onEnable sets up before any event is handled. The
 * /bwe command reloads, toggles or edits the list, and writes edits back to the configuration
 * file.
 */
package com.alreren;

import club.minnced.discord.webhook.WebhookClient;
import club.minnced.discord.webhook.receive.ReadonlyMessage;
import club.minnced.discord.webhook.send.WebhookEmbed;
import club.minnced.discord.webhook.send.WebhookEmbedBuilder;
import club.minnced.discord.webhook.send.WebhookMessage;
import club.minnced.discord.webhook.send.WebhookMessageBuilder;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.json.JSONArray;
import org.json.JSONObject;

public class BannedWordsEffective extends JavaPlugin implements Listener {
    /**
     * Holds the patterns in configuration order; findBannedWord returns the first one that
     * matches, so this order decides which word is reported when several match.
     */
    private List<String> bannedWords;
    /**
     * Checked at the top of every handler; only the toggle subcommand flips it, and it lives in
     * memory only, so onEnable sets it back to true on every enable.
     */
    private boolean enabled;
    /**
     * Replaced on reload, because reloadConfig makes getConfig return a fresh object and an old
     * reference would keep serving the previous values.
     */
    private FileConfiguration config;

    /**
     * Stays null when webhooks are off or the URL is empty, and sendWebhookMessage then does
     * nothing.
     */
    private WebhookClient webhookClient;

    @Override
    public void onEnable() {
        // Plugin startup logic
        saveDefaultConfig();
        config = getConfig();
        // The list is loaded before registerEvents so that no handler can run against a null list.
        loadConfigValues();
        Bukkit.getPluginManager().registerEvents(this, this);
        enabled = true;

        // Check for updates
        checkForUpdates();

        // Setup webhook client if enabled
        if (config.getBoolean("discord-webhook.enabled")) {
            // Webhook settings are read only here, so the reload subcommand does not change the
            // URL or switch webhooks on or off until the plugin is enabled again.
            String webhookUrl = config.getString("discord-webhook.url");
            if (webhookUrl != null && !webhookUrl.isEmpty()) {
                webhookClient = WebhookClient.withUrl(webhookUrl);
            } else {
                getLogger().warning("Discord webhook is enabled but URL is not set!");
            }
        }
    }

    @Override
    public void onDisable() {
        // Plugin shutdown logic
        // No update check here, as a server takes no task from a disabled plugin.

        if (webhookClient != null) {
            // Closes the client built in onEnable so that no further sends go out after the plugin
            // stops.
            webhookClient.close();
        }
    }

    private void loadConfigValues() {
        // A missing key gives an empty list, which means nothing is ever matched. Chat scans the
        // list off the main thread while commands change it, hence copy-on-write.
        bannedWords = new CopyOnWriteArrayList<>(config.getStringList("banned-words"));
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (!enabled) {
            return;
        }

        // The scan runs before the checks.chat.enabled test, so the list is searched even when the
        // chat check is off; the result is then ignored.
        String bannedWord = findBannedWord(event.getMessage());
        if (config.getBoolean("checks.chat.enabled") && bannedWord != null) {
            String punishment = config.getString("checks.chat.punishment", "CANCEL_EVENT");
            // Chat arrives off the main thread, and a server kicks and bans only on that thread.
            getServer().getScheduler().runTask(this,
                    () -> handlePunishment(event.getPlayer(), punishment, "You used a banned word: " + bannedWord));
            // Cancelling stops the message from reaching other players, whichever punishment
            // follows.
            event.setCancelled(true);

            // Send webhook message
            sendWebhookMessage("Chat", event.getPlayer(), bannedWord, punishment,
                    event.getPlayer().getLocation().toString(), event.getPlayer().getWorld().getName());
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled) {
            return;
        }

        String bannedWord = findBannedWord(event.getPlayer().getDisplayName());
        // The join event arrives on the main thread, so unlike chat the punishment is applied
        // directly rather than scheduled.
        if (config.getBoolean("checks.player-display-name.enabled") && containsBannedWord(event.getPlayer().getDisplayName())) {
            String punishment = config.getString("checks.player-display-name.punishment", "KICK");
            // A join cannot be cancelled, so CANCEL_EVENT has no effect here; the default KICK
            // removes the player and uses the message as the kick reason.
            handlePunishment(event.getPlayer(), punishment, "Your display name contains a banned word!");

            // Send webhook message
            sendWebhookMessage("Display name of player", event.getPlayer(), bannedWord, punishment, null, null);
        }
    }

    @EventHandler
    public void onPlayerEditBook(PlayerEditBookEvent event) {
        if (!enabled) {
            return;
        }

        if (config.getBoolean("checks.book.enabled")) {
            String punishment = config.getString("checks.book.punishment", "CANCEL_EVENT");

            // Check book title
            String bannedWord = findBannedWord(event.getNewBookMeta().getTitle());
            // The title is checked before any page, and an unsigned book's null title counts as
            // clean in findBannedWord, so only its pages are checked.
            if (bannedWord != null) {
                // Cancelling the edit leaves the book with its previous contents.
                event.setCancelled(true);
                handlePunishment(event.getPlayer(), punishment, "Your book title contains a banned word: " + bannedWord);

                // Send webhook message
                sendWebhookMessage("Title in a book", event.getPlayer(), bannedWord, punishment,
                        event.getPlayer().getLocation().toString(), event.getPlayer().getWorld().getName());
                // Returning after the first hit gives one punishment and one webhook report per
                // edit, even if pages also match.
                return;
            }

            // Check book pages
            for (String page : event.getNewBookMeta().getPages()) {
                // Pages are scanned in order, and the first matching page decides the reported
                // word: with pattern bad, a title of Hello and pages fine and bad idea, the hit is
                // on page two and the report shows bad.
                bannedWord = findBannedWord(page);
                if (bannedWord != null) {
                    event.setCancelled(true);
                    handlePunishment(event.getPlayer(), punishment, "Your book content contains a banned word: " + bannedWord);

                    // Send webhook message
                    sendWebhookMessage("Content in a book", event.getPlayer(), bannedWord, punishment,
                            event.getPlayer().getLocation().toString(), event.getPlayer().getWorld().getName());
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        if (!enabled) {
            return;
        }

        if (config.getBoolean("checks.sign.enabled")) {
            String punishment = config.getString("checks.sign.punishment", "CANCEL_EVENT");

            // Each line is searched on its own, so a pattern matches only within a single line of
            // the sign.
            for (String line : event.getLines()) {
                String bannedWord = findBannedWord(line);
                if (bannedWord != null) {
                    // Cancelling keeps the sign's previous text.
                    event.setCancelled(true);
                    handlePunishment(event.getPlayer(), punishment, "Your sign contains a banned word: " + bannedWord);

                    // Send webhook message
                    sendWebhookMessage("Lines in sign", event.getPlayer(), bannedWord, punishment,
                            event.getPlayer().getLocation().toString(), event.getPlayer().getWorld().getName());
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onPrepareAnvil(PrepareAnvilEvent event) {
        if (!enabled) {
            return;
        }

        // Only an anvil output that exists and carries item meta is examined, since the new name
        // lives in that meta.
        if (config.getBoolean("checks.anvil.enabled") && event.getResult() != null && event.getResult().hasItemMeta()) {
            String punishment = config.getString("checks.anvil.punishment", "CANCEL_EVENT");

            String bannedWord = findBannedWord(event.getResult().getItemMeta().getDisplayName());
            if (bannedWord != null) {
                // Clearing the result empties the output slot so the renamed item cannot be taken;
                // this handler uses setResult(null) instead of cancelling the event.
                event.setResult(null);
                // The view's player is a HumanEntity, and the cast assumes it is a Player.
                Player player = (Player) event.getView().getPlayer();
                handlePunishment(player, punishment, "You can't name items with banned words: " + bannedWord);

                // Send webhook message
                sendWebhookMessage("Renaming item on anvil", player, bannedWord, punishment,
                        player.getLocation().toString(), player.getWorld().getName());
            }
        }
    }

    @EventHandler
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!enabled) {
            return;
        }

        // Player command text keeps its leading slash, so these prefixes skip the plugin's own
        // command; this lets /bwe add and /bwe remove carry a banned word without being blocked.
        if (event.getMessage().startsWith("/bannedwordseffective") || event.getMessage().startsWith("/bwe")) {
            return;
        }

        if (config.getBoolean("checks.command.enabled")) {
            String bannedWord = findBannedWord(event.getMessage());
            if (bannedWord != null) {
                String punishment = config.getString("checks.command.punishment", "CANCEL_EVENT");
                event.setCancelled(true);
                handlePunishment(event.getPlayer(), punishment, "You used a banned word in your command: " + bannedWord);

                // Send webhook message
                sendWebhookMessage("Command", event.getPlayer(), bannedWord, punishment,
                        event.getPlayer().getLocation().toString(), event.getPlayer().getWorld().getName());
            }
        }
    }

    @EventHandler
    public void onServerCommand(ServerCommandEvent event) {
        if (!enabled) {
            return;
        }

        // Console command text has no leading slash, unlike player commands, so these prefixes
        // omit it; both handlers share the checks.command keys.
        if (event.getCommand().startsWith("bannedwordseffective") || event.getCommand().startsWith("bwe")) {
            return;
        }

        if (config.getBoolean("checks.command.enabled")) {
            String punishment = config.getString("checks.command.punishment", "CANCEL_EVENT");
            String bannedWord = findBannedWord(event.getCommand());
            if (bannedWord != null) {
                event.setCancelled(true);
                // The sender is told and the hit is logged whoever sent the command, while
                // punishment and the webhook apply only to a player sender, since handlePunishment
                // needs a Player.
                event.getSender().sendMessage(getPrefixedMessage("The command contains a banned word!"));
                getLogger().warning("Banned word detected in server command: " + bannedWord);
                // If the command sender is a player, handle punishment
                if (event.getSender() instanceof Player) {
                    handlePunishment((Player) event.getSender(), punishment, "You used a banned word in your command!");
                    // Send webhook message
                    sendWebhookMessage("Command", (Player) event.getSender(), bannedWord, punishment,
                            ((Player) event.getSender()).getLocation().toString(), ((Player) event.getSender()).getWorld().getName());
                }
            }
        }
    }

    /**
     * Each entry is compiled as a case-insensitive regex and searched anywhere in the text with
     * find, so pattern bad matches BADGE. An entry that does not compile, such as a(b, is compared
     * as a lower-cased substring instead.
     */
    private String findBannedWord(String text) {
        // Null text is treated as clean, which covers an unsigned book's title and an item with no
        // custom name.
        if (text == null) {
            return null;
        }

        for (String pattern : bannedWords) {
            try {
                // Entries are recompiled on every call, so edits from the add and remove
                // subcommands take effect on the next message.
                Pattern regexPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
                if (regexPattern.matcher(text).find()) {
                    // Returns the configured entry, not the matched fragment: pattern b.d against
                    // text bed reports b.d.
                    return pattern;
                }
            } catch (PatternSyntaxException e) {
                // Not a valid regex: fall back to a plain case-insensitive substring match
                if (text.toLowerCase().contains(pattern.toLowerCase())) {
                    return pattern;
                }
            }
        }
        return null;
    }

    private boolean containsBannedWord(String text) {
        return findBannedWord(text) != null;
    }

    private void handlePunishment(Player player, String punishment, String message) {
        // Punishment names match exactly and case-sensitively, and an unknown name falls to
        // default, which warns like CANCEL_EVENT_WITH_SEND_WARNING. The cancelling itself is done
        // by the callers, so CANCEL_EVENT does nothing here.
        switch (punishment) {
            case "CANCEL_EVENT":
                break;
            case "CANCEL_EVENT_WITH_SEND_WARNING":
                player.sendMessage(getPrefixedMessage(message));
                break;
            case "KICK":
                player.kickPlayer(message);
                break;
            case "ACCOUNT_BAN":
                // A null expiry and null source make a permanent name ban, and the kick follows
                // because a ban entry alone does not remove a player who is already online.
                Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), message, null, null);
                player.kickPlayer(message);
                break;
            case "IP_BAN":
                // Bans the textual IP address taken from the player's current socket address.
                Bukkit.getBanList(BanList.Type.IP).addBan(player.getAddress().getAddress().getHostAddress(), message, null, null);
                player.kickPlayer(message);
                break;
            case "ACCOUNT_WITH_IP_BAN":
                // Both ban entries are in place before the kick.
                Bukkit.getBanList(BanList.Type.IP).addBan(player.getAddress().getAddress().getHostAddress(), message, null, null);
                Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), message, null, null);
                player.kickPlayer(message);
                break;
            default:
                player.sendMessage(getPrefixedMessage(message));
                break;
        }
    }

    private String getPrefixedMessage(String message) {
        // Turns the & codes into colour codes; the prefix is rebuilt on each call.
        String prefix = ChatColor.translateAlternateColorCodes('&', "&8[&c&lBannedWordsEffective&r&8]&a ");
        return prefix + message;
    }

    /**
     * Parses the text of Location.toString, laid out as
     * Location{world=..,x=..,y=..,z=..,pitch=..,yaw=..}, so splitting on commas puts x, y and z at
     * indexes 1 to 3. For example, x=10.6, y=64.0 and z=-3.5 give X: 11, Y: 64, Z: -3, because
     * Math.round rounds halves upward.
     */
    public String formatLocation(String locationString) {
        String[] parts = locationString.split(","); // Split the string by commas

        String xString = parts[1].split("=")[1]; // Get the X value
        String yString = parts[2].split("=")[1]; // Get the Y value
        String zString = parts[3].split("=")[1]; // Get the Z value

        // Convert to integers with rounding
        int x = (int) Math.round(Double.parseDouble(xString));
        int y = (int) Math.round(Double.parseDouble(yString));
        int z = (int) Math.round(Double.parseDouble(zString));

        // Return formatted string
        return String.format("X: %d, Y: %d, Z: %d", x, y, z);
    }

    // Method to send webhook message
    private void sendWebhookMessage(String checkType, Player player, String bannedWord, String punishment, String eventLocation, String eventWorld) {
        // No client means webhooks were off or had no URL, so the detection goes unreported.
        if (webhookClient == null) return;

        WebhookEmbedBuilder embed = new WebhookEmbedBuilder();
        embed.setColor(0x555555) // Dark gray color
                .setTitle(new WebhookEmbed.EmbedTitle("Banned Word Detected", null))
                .setDescription("A banned word was detected on the server.")
                .addField(new WebhookEmbed.EmbedField(false, "Check Type", checkType))
                .addField(new WebhookEmbed.EmbedField(false, "Player", "**" + player.getName() + "**"))
                .addField(new WebhookEmbed.EmbedField(false, "Banned Word", "`" + bannedWord + "`")) // Adding backticks to make text code-like
                .addField(new WebhookEmbed.EmbedField(false, "Punishment", punishment));

        // Add location and world if provided
        if (eventLocation != null) {
            // Location and world are null only from the join handler, so that report leaves out
            // both fields.
            embed.addField(new WebhookEmbed.EmbedField(false, "Location", formatLocation(eventLocation)));
        }
        if (eventWorld != null) {
            embed.addField(new WebhookEmbed.EmbedField(false, "World", eventWorld));
        }

        // Add player's UUID
        embed.addField(new WebhookEmbed.EmbedField(false, "Player UUID", player.getUniqueId().toString()));

        // Footer without icon
        embed.setFooter(new WebhookEmbed.EmbedFooter("BannedWordsEffective Plugin", null));

        // The timestamp records when the embed is built, which is the moment of detection.
        embed.setTimestamp(Instant.now());

        // Thumbnail shows the plugin icon
        embed.setThumbnailUrl("https://cdn.modrinth.com/data/djIh90x5/10af592129d2fdaa27769f796e7f35aa57c9264b.png");

        WebhookMessage message = new WebhookMessageBuilder()
                .addEmbeds(embed.build())
                .setUsername("BannedWordsEffective")
                .setAvatarUrl("https://cdn.modrinth.com/data/djIh90x5/10af592129d2fdaa27769f796e7f35aa57c9264b.png")
                .build();

        // The send is asynchronous; the handler returns at once, and the outcome is only logged
        // from the future's callbacks, so a failure does not affect the event or the player.
        CompletableFuture<ReadonlyMessage> future = webhookClient.send(message);
        future.thenAccept(msg -> getLogger().info("Sent webhook message for banned word detection"))
              .exceptionally(error -> {
                  // Returning null completes the chain normally, so the error is logged and not
                  // rethrown.
                  getLogger().warning("Failed to send webhook message: " + error.getMessage());
                  return null;
              });
    }

    private void checkForUpdates() {
        // The request runs on a scheduler worker thread so that the HTTP call does not hold up
        // server startup.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url("https://api.modrinth.com/v2/project/bannedwordseffective/version")
                        .build();
                try (Response response = client.newCall(request).execute()) {
                    // A non-success status is turned into an exception so that the single catch
                    // below logs it.
                    if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                    String responseBody = response.body().string();
                    JSONArray versions = new JSONArray(responseBody);
                    if (versions.length() > 0) {
                        // Takes the first entry of the returned array as the latest and compares
                        // it as an exact string with the version in the plugin description, so any
                        // differing version string is reported, not only a higher one.
                        JSONObject latestVersion = versions.getJSONObject(0);
                        String latestVersionNumber = latestVersion.getString("version_number");
                        if (!latestVersionNumber.equals(getDescription().getVersion())) {
                            getLogger().info("A new version of BannedWordsEffective is available: " + latestVersionNumber);
                            getLogger().info("You can download it from: https://modrinth.com/plugin/bannedwordseffective");
                        }
                    }
                }
            } catch (Exception e) {
                // Network, parsing and missing-key errors all end here; the check only logs a
                // warning and the plugin keeps running.
                getLogger().warning("Failed to check for updates: " + e.getMessage());
            }
        });
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, which keeps the server from printing the command's usage text.
        if (args.length == 0) {
            sender.sendMessage(getPrefixedMessage("Invalid usage of the command."));
            return true;
        }

        // Only the subcommand name is lower-cased; the word argument keeps its case.
        switch (args[0].toLowerCase()) {
            case "reload":
                if (!sender.hasPermission("bwe.reload")) {
                    sender.sendMessage(getPrefixedMessage("You don't have permission to use this command."));
                    return true;
                }
                // reloadConfig rereads the file, getConfig must then be fetched again, and
                // loadConfigValues builds a new list from it.
                reloadConfig();
                config = getConfig();
                loadConfigValues();
                sender.sendMessage(getPrefixedMessage("Configuration reloaded successfully."));
                break;

            case "toggle":
                if (!sender.hasPermission("bwe.toggle")) {
                    sender.sendMessage(getPrefixedMessage("You don't have permission to use this command."));
                    return true;
                }
                // Flipped in memory only, so a restart or re-enable resets it to true.
                enabled = !enabled;
                sender.sendMessage(getPrefixedMessage("Plugin is now " + (enabled ? "enabled" : "disabled") + "."));
                break;

            case "add":
                if (!sender.hasPermission("bwe.add")) {
                    sender.sendMessage(getPrefixedMessage("You don't have permission to use this command."));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(getPrefixedMessage("Invalid usage of the command."));
                    return true;
                }
                String wordToAdd = args[1];
                // Duplicates are skipped by an exact, case-sensitive comparison with no reply to
                // the sender, so Bad and bad can both be stored even though matching ignores case.
                if (!bannedWords.contains(wordToAdd)) {
                    bannedWords.add(wordToAdd);
                    // The list is written under the same key it is read from and saved at once, so
                    // it survives restarts and reloads.
                    config.set("banned-words", bannedWords);
                    saveConfig();
                    sender.sendMessage(getPrefixedMessage("Banned word '" + wordToAdd + "' added successfully."));
                }
                break;

            case "remove":
                if (!sender.hasPermission("bwe.remove")) {
                    sender.sendMessage(getPrefixedMessage("You don't have permission to use this command."));
                    return true;
                }
                if (args.length < 2) {
                    sender.sendMessage(getPrefixedMessage("Invalid usage of the command."));
                    return true;
                }
                String wordToRemove = args[1];
                // Removal needs the exact stored string, and removing a word that is not in the
                // list gives no reply.
                if (bannedWords.contains(wordToRemove)) {
                    bannedWords.remove(wordToRemove);
                    config.set("banned-words", bannedWords);
                    saveConfig();
                    sender.sendMessage(getPrefixedMessage("Banned word '" + wordToRemove + "' removed successfully."));
                }
                break;

            default:
                sender.sendMessage(getPrefixedMessage("Invalid usage of the command."));
        }

        return true;
    }
}
