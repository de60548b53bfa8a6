package de.galrorix.enderchest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Manages shared ender chest inventories.
 * <p>
 * Exposes atomic operations for open, close, save completion, and pending join.
 * Uses a save generation counter to prevent stale save completions from winning.
 * </p>
 */
public final class SharedEnderChestManager {
    private final DoubleEnderChest plugin;
    private final EnderChestSaveService saveService;

    private final Map<UUID, SharedData> shared = new HashMap<>();
    private volatile boolean shutdownStarted = false;

    enum SessionState {
        /** Session is being initialized and not yet active */
        INITIALIZING,
        ACTIVE,
        SAVING,
        PENDING_JOIN,
        JOIN_APPLYING,
        SHUTDOWN_SAVING
    }

    static final class SharedData {
        final Inventory inventory;
        final Set<UUID> viewers = new HashSet<>();
        SessionState state = SessionState.ACTIVE;
        long saveGeneration = 0;

        SharedData(Inventory inventory, UUID firstViewer) {
            this.inventory = inventory;
            this.viewers.add(firstViewer);
        }
    }

    public SharedEnderChestManager(DoubleEnderChest plugin, EnderChestSaveService saveService) {
        this.plugin = plugin;
        this.saveService = saveService;
    }

    public synchronized Inventory getInventory(UUID targetUuid) {
        SharedData data = shared.get(targetUuid);
        return data == null ? null : data.inventory;
    }

    public synchronized boolean hasSession(UUID targetUuid) {
        return shared.containsKey(targetUuid);
    }

    public synchronized boolean isSaving(UUID targetUuid) {
        SharedData data = shared.get(targetUuid);
        return data != null && (data.state == SessionState.SAVING || data.state == SessionState.SHUTDOWN_SAVING);
    }

    public synchronized boolean isPendingJoin(UUID targetUuid) {
        SharedData data = shared.get(targetUuid);
        return data != null && data.state == SessionState.PENDING_JOIN;
    }

    public synchronized boolean isJoinApplying(UUID targetUuid) {
        SharedData data = shared.get(targetUuid);
        return data != null && data.state == SessionState.JOIN_APPLYING;
    }

    public synchronized boolean isViewer(UUID targetUuid, UUID viewerUuid) {
        SharedData data = shared.get(targetUuid);
        return data != null && data.viewers.contains(viewerUuid);
    }

    /**
     * Returns the session inventory for the target, registering the viewer.
     * Throws if the server is shutting down or the session is in a transitional state.
     */
    public synchronized Inventory openFor(UUID targetUuid, UUID viewerUuid, Inventory newlyCreated) {
        if (shutdownStarted) {
            throw new IllegalStateException("Server is shutting down");
        }

        SharedData existing = shared.get(targetUuid);
        if (existing != null) {
            // Opening is refused while a save or join is in progress, because the inventory is
            // being written out and new edits could be lost.
            if (existing.state == SessionState.SAVING
                    || existing.state == SessionState.SHUTDOWN_SAVING
                    || existing.state == SessionState.PENDING_JOIN
                    || existing.state == SessionState.JOIN_APPLYING) {
                throw new IllegalStateException("The ender chest is in transitional state (" + existing.state + ")");
            }
            existing.viewers.add(viewerUuid);
            return existing.inventory;
        }

        if (newlyCreated == null) {
            throw new IllegalArgumentException("newlyCreated inventory is null");
        }
        // A new session starts INITIALIZING; callers must follow with markActive, or with
        // abortViewer if the open fails.
        SharedData data = new SharedData(newlyCreated, viewerUuid);
        // Mark as INITIALIZING until the session is activated via markActive
        data.state = SessionState.INITIALIZING;
        shared.put(targetUuid, data);
        return newlyCreated;
    }

    /**
     * Activates a session that was in INITIALIZING state.
     */
    public synchronized void markActive(UUID targetUuid) {
        SharedData data = shared.get(targetUuid);
        if (data != null && data.state == SessionState.INITIALIZING) {
            data.state = SessionState.ACTIVE;
        }
    }

    /**
     * Removes a viewer from an initializing session.
     * If no viewers remain, the session is removed entirely.
     */
    public synchronized void abortViewer(UUID targetUuid, UUID viewerUuid) {
        SharedData data = shared.get(targetUuid);
        if (data == null) return;
        // Only INITIALIZING sessions can be aborted; an active session's viewers leave through
        // closeFor instead.
        if (data.state != SessionState.INITIALIZING) return;

        data.viewers.remove(viewerUuid);
        if (data.viewers.isEmpty()) {
            shared.remove(targetUuid);
        }
    }

    /**
     * Closes a viewer's session atomically. If they are the last viewer, a save is initiated.
     *
     * @return CloseResult describing the outcome
     */
    public CloseResult closeFor(UUID targetUuid, UUID viewerUuid, String context, BiConsumer<UUID, Boolean> saveCompleted) {
        long myGeneration;
        Inventory inventory;
        // Phase 1: atomically move into SAVING only if we are the last viewer
        synchronized (this) {
            SharedData data = shared.get(targetUuid);
            if (data == null) {
                return CloseResult.VIEWER_REMOVED;
            }
            // A viewer that is not registered, including a repeated close, is a no-op and never
            // starts a save.
            if (!data.viewers.remove(viewerUuid)) {
                // Viewer wasn't tracked (already removed) — no-op
                return CloseResult.VIEWER_REMOVED;
            }
            if (!data.viewers.isEmpty()) {
                return CloseResult.VIEWER_REMOVED;
            }
            // Nobody else watching. If the session is already in a transitional state, skip.
            if (data.state == SessionState.SAVING
                    || data.state == SessionState.SHUTDOWN_SAVING
                    || data.state == SessionState.PENDING_JOIN
                    || data.state == SessionState.JOIN_APPLYING) {
                // The last viewer left during a save or join, so the ongoing operation owns the
                // session and no second save is started.
                return CloseResult.SAVE_STARTED;
            }
            // Move to SAVING and bump generation to invalidate any older callback
            data.state = SessionState.SAVING;
            // Every new save bumps the generation, so a callback captured with an older value sees
            // a mismatch and leaves the session untouched.
            data.saveGeneration++;
            myGeneration = data.saveGeneration;
            inventory = data.inventory;
        }

        // Determine if save will be sync (needs to detect before async save fires)
        final boolean saveWillBeSync;
        synchronized (this) {
            // Online status is sampled before the save starts; the callback uses this value, not a
            // fresh check, to choose between removing the session and PENDING_JOIN.
            Player targetPlayer = plugin.getServer().getPlayer(targetUuid);
            saveWillBeSync = (targetPlayer != null && targetPlayer.isOnline());
        }

        // Phase 2: perform save (possibly async, outside of lock)
        EnderChestSaveService.SaveHandle handle;
        try {
            // The callback may run on another thread after the lock is released; it must re-check
            // the generation and inventory identity, because a shutdown or newer close may have
            // bumped saveGeneration or replaced the session in between.
            handle = saveService.saveInventory(targetUuid, inventory, context, success -> {
                // Atomic finalize callback — verify generation before mutating shared state
                synchronized (this) {
                    SharedData current = shared.get(targetUuid);
                    if (current == null
                            || current.inventory != inventory
                            || current.saveGeneration != myGeneration) {
                        // Stale callback (newer generation or session removed) — ignore
                        plugin.getLogger().log(Level.FINE,
                                "Stale save callback ignored for " + targetUuid
                                        + " (generation " + myGeneration + " != " + (current == null ? "?" : current.saveGeneration) + ")");
                        return;
                    }
                    if (!success) {
                        // On a failed save the session goes back to ACTIVE with the same inventory
                        // and no viewers, so a later open reuses it and the contents are not lost.
                        current.state = SessionState.ACTIVE;
                        if (saveCompleted != null) saveCompleted.accept(targetUuid, false);
                        return;
                    }
                    // Save successful — determine next step
                    if (saveWillBeSync) {
                        shared.remove(targetUuid);
                        if (saveCompleted != null) saveCompleted.accept(targetUuid, true);
                    } else {
                        // The target may have joined while an offline save ran, so this is checked
                        // again and the auto-apply is scheduled.
                        Player onlineTarget = plugin.getServer().getPlayer(targetUuid);
                        if (onlineTarget != null && onlineTarget.isOnline()) {
                            // Target came online during async save — mark pending and schedule auto-apply
                            current.state = SessionState.PENDING_JOIN;
                            notifyPendingJoin(targetUuid);
                        } else {
                            current.state = SessionState.PENDING_JOIN;
                        }
                        if (saveCompleted != null) saveCompleted.accept(targetUuid, true);
                    }
                }
            });
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Unexpected error while starting save for " + targetUuid, e);
            synchronized (this) {
                SharedData current = shared.get(targetUuid);
                // The state is restored only if no other save or shutdown has taken over the
                // session since phase 1.
                if (current != null && current.inventory == inventory && current.saveGeneration == myGeneration) {
                    current.state = SessionState.ACTIVE;
                }
            }
            if (saveCompleted != null) saveCompleted.accept(targetUuid, false);
            return CloseResult.LAST_VIEWER_SAVE_FAILED;
        }
        // An async save reports SAVE_STARTED because its result arrives later through the
        // callback; a sync save reports its success right away.
        return handle.async() ? CloseResult.SAVE_STARTED
                : handle.success() ? CloseResult.LAST_VIEWER_SAVED : CloseResult.LAST_VIEWER_SAVE_FAILED;
    }

    public synchronized int getActiveSessionCount() {
        return shared.size();
    }

    private synchronized void setState(UUID targetUuid, SessionState newState) {
        SharedData data = shared.get(targetUuid);
        if (data != null) {
            data.state = newState;
        }
    }

    /**
     * Schedules auto-applying a pending session to its target on the server thread.
     * Re-checks online status before auto-applying; if the
     * player went back offline in the meantime, the state stays PENDING_JOIN.
     */
    void notifyPendingJoin(UUID targetUuid) {
        if (shutdownStarted) return;
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (shutdownStarted) return;
            // State guard: only run if still PENDING_JOIN
            long myGeneration;
            Inventory inventory;
            synchronized (this) {
                SharedData data = shared.get(targetUuid);
                if (data == null || data.state != SessionState.PENDING_JOIN) {
                    return;
                }
                // JOIN_APPLYING blocks openFor and beginPendingJoin while the snapshot and save
                // run outside the lock.
                data.state = SessionState.JOIN_APPLYING;
                myGeneration = data.saveGeneration;
                inventory = data.inventory;
            }

            Player onlineTarget = plugin.getServer().getPlayer(targetUuid);
            if (onlineTarget != null && onlineTarget.isOnline()) {
                // Auto-apply: snapshot → save online → remove pending session
                DoubleEnderChestData snapshot;
                try {
                    snapshot = plugin.getSaveService().snapshot(inventory);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Snapshot failed during auto-apply for " + targetUuid, e);
                    // On any failure the session returns to PENDING_JOIN, so a later join can try
                    // the apply again.
                    setState(targetUuid, SessionState.PENDING_JOIN);
                    return;
                }
                SaveResult result;
                try {
                    result = plugin.getRepository().saveOnline(targetUuid, snapshot, onlineTarget);
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Auto-apply save failed for " + targetUuid, e);
                    setState(targetUuid, SessionState.PENDING_JOIN);
                    return;
                }
                synchronized (this) {
                    SharedData current = shared.get(targetUuid);
                    // Shutdown bumps the generation, so a result that arrives after
                    // closeAllAndSave has claimed the session is ignored.
                    if (current == null || current.saveGeneration != myGeneration) {
                        plugin.getLogger().log(Level.FINE, "Stale auto-apply result ignored for " + targetUuid);
                        return;
                    }
                    if (result == SaveResult.SUCCESS) {
                        shared.remove(targetUuid);
                        plugin.getLogger().info("Auto-applied pending ender chest to " + onlineTarget.getName());
                    } else {
                        plugin.getLogger().severe("Auto-apply save failed for " + targetUuid + " (" + result + ")");
                        current.state = SessionState.PENDING_JOIN;
                    }
                }
            } else {
                // Player went back offline — keep the session pending
                setState(targetUuid, SessionState.PENDING_JOIN);
            }
        });
    }

    /**
     * Attempts to begin a PENDING_JOIN -> JOIN_APPLYING transition.
     * Returns the pending inventory if successful, null otherwise.
     * Does NOT remove the session yet.
     */
    public synchronized Inventory beginPendingJoin(UUID targetUuid) {
        // Returns null during shutdown, so a join does not take over a session that shutdown is
        // saving.
        if (shutdownStarted) return null;
        SharedData data = shared.get(targetUuid);
        if (data != null && data.state == SessionState.PENDING_JOIN) {
            data.state = SessionState.JOIN_APPLYING;
            return data.inventory;
        }
        return null;
    }

    /**
     * Marks a pending join as successfully applied. Removes the session.
     */
    public synchronized void completePendingJoin(UUID targetUuid) {
        SharedData data = shared.get(targetUuid);
        // Completing or failing only acts from JOIN_APPLYING, so these calls do nothing unless
        // beginPendingJoin succeeded first.
        if (data != null && data.state == SessionState.JOIN_APPLYING) {
            shared.remove(targetUuid);
        }
    }

    /**
     * Marks a pending join as failed. Returns session to PENDING_JOIN.
     */
    public synchronized void failPendingJoin(UUID targetUuid) {
        SharedData data = shared.get(targetUuid);
        if (data != null && data.state == SessionState.JOIN_APPLYING) {
            data.state = SessionState.PENDING_JOIN;
        }
    }

    public void closeAllAndSave() {
        // Set before taking the lock so openFor and notifyPendingJoin start refusing work while
        // the sessions are being collected.
        shutdownStarted = true;

        List<CompletableFuture<Void>> pendingFutures = new ArrayList<>();
        Map<UUID, SharedData> snapshot;

        synchronized (this) {
            // Copied so the waits, inventory closes and saves below can run without holding the
            // lock; the SharedData objects themselves are shared, not copied.
            snapshot = new HashMap<>(shared);
            for (Map.Entry<UUID, SharedData> entry : snapshot.entrySet()) {
                SharedData data = entry.getValue();
                // Bumping the generation here makes any in-flight close callback or auto-apply
                // result stale, so shutdown alone decides whether each session is removed.
                data.saveGeneration++;
                data.state = SessionState.SHUTDOWN_SAVING;
                CompletableFuture<Void> pending = saveService.getPendingSave(entry.getKey());
                if (pending != null) {
                    pendingFutures.add(pending);
                }
            }
        }

        // Wait for any in-flight async saves to finish before shutdown
        if (!pendingFutures.isEmpty()) {
            plugin.getLogger().info("Waiting for " + pendingFutures.size() + " pending async save(s) to complete before shutdown...");
            // Blocks the calling thread until every in-flight async save finishes; the shutdown
            // saves below would otherwise race with them on the same target.
            CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0])).join();
            plugin.getLogger().info("All pending async save(s) completed.");
        }

        for (SharedData data : snapshot.values()) {
            // Iterates over a copy because closing an inventory may cause close handling that
            // changes the viewer set.
            for (UUID viewerUuid : new HashSet<>(data.viewers)) {
                Player viewer = plugin.getServer().getPlayer(viewerUuid);
                if (viewer != null && viewer.isOnline()) {
                    viewer.closeInventory();
                }
            }
        }

        // Save each inventory and handle failures — on failure, session stays registered
        for (Map.Entry<UUID, SharedData> entry : snapshot.entrySet()) {
            UUID targetUuid = entry.getKey();
            SharedData data = entry.getValue();
            boolean success;
            try {
                success = saveService.saveInventoryForShutdown(targetUuid, data.inventory, "Shutdown");
            } catch (Exception e) {
                success = false;
                plugin.getLogger().log(Level.SEVERE, "Unexpected shutdown save error for " + targetUuid, e);
            }
            if (success) {
                synchronized (this) {
                    SharedData current = shared.get(targetUuid);
                    // Compares the inventory by identity so only the session that was saved is
                    // removed; a session that failed to save stays registered.
                    if (current != null && current.inventory == data.inventory) {
                        shared.remove(targetUuid);
                    }
                }
            } else {
                plugin.getLogger().severe("Shutdown save FAILED for " + targetUuid + " — recovery backup should exist");
            }
        }
    }
}
