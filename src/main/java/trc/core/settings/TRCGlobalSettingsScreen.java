/*
 * A settings screen that lists editable settings grouped by mod and keeps them in sync with the
 * server. It draws on three sources: server sections from ClientSettingsCache when the cache holds
 * any, TRC Core's own client settings, and other client-only holders registered under ids ending
 * in "_client". init builds the header (title, side-filter buttons, search toggle), then
 * rebuildBody gathers raw sections, applies the side filter and the search query, and lays out one
 * row per setting in a ScrollableLayout, each row pairing the main control with a reset button.
 * Edits go through each section's SettingSink: typing and dragging only preview, while focus loss,
 * Enter, release, clicks, closing and rebuilds commit. After each commit, and on value-only syncs,
 * the closures in valueRefreshers redraw every row from the setting objects; a rebuild drops them
 * together with the widgets. A pending KeyCapture makes keyPressed and mouseClicked take the next
 * key or mouse button as a binding.
 */
package trc.core.settings;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractScrollArea;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ScrollableLayout;
import net.minecraft.client.gui.components.SpriteIconButton;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.layouts.SpacerElement;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.Nullable;

import trc.core.TRCCore;
import trc.core.TRCCoreClient;
import trc.core.TRCCoreClientSettings;
import trc.core.TRCCoreSettings;
import trc.core.net.ClientSettingsCache;
import trc.core.net.SettingsSnapshot;

/**
 * Registers itself as the cache's listener in init and unregisters in removed, so sync callbacks
 * only arrive while the screen is open.
 */
public class TRCGlobalSettingsScreen extends Screen implements ClientSettingsCache.Listener {
    private static final int WIDGET_WIDTH = 250;
    private static final int WIDGET_HEIGHT = 20;
    private static final int SPACING = 4;
    private static final int TITLE_SPACING = 2;
    private static final int LABEL_SPACING = 1;
    private static final int SECTION_SPACING = 8;
    private static final int MOD_SPACING = 16;
    private static final String CLIENT_SUFFIX = "_client";

    private static final int HEADER_HEIGHT = 33;
    private static final int SEARCH_BUTTON_SIZE = 20;
    private static final Identifier SEARCH_SPRITE = Identifier.withDefaultNamespace("icon/search");
    private static final int RESET_SIZE = 20;
    private static final int ROW_GAP = 4;
    /**
     * 250 - 20 - 4 = 226, so the main control, the gap and the reset button exactly fill the
     * WIDGET_WIDTH column.
     */
    private static final int MAIN_WIDTH = WIDGET_WIDTH - RESET_SIZE - ROW_GAP;
    private static final Identifier RESET_SPRITE = Identifier.fromNamespaceAndPath(TRCCore.MOD_ID, "icon/reset");
    private static final int RESET_ICON_SIZE = 15;
    private static final int FILTER_ICON_SIZE = 16;


    /**
     * Side filter modes, cycled BOTH, SERVER, CLIENT and back to BOTH, because next wraps the
     * ordinal with a modulo.
     */
    private enum SideFilter {
        BOTH("both"),
        SERVER("server"),
        CLIENT("client");

        final Identifier sprite;
        final Component tooltip;

        /**
         * The lowercase name builds both resources, e.g. SERVER gives sprite "icon/filter_server"
         * and tooltip key "menu.trc-core.filter.server".
         */
        SideFilter(String name) {
            this.sprite = Identifier.fromNamespaceAndPath(TRCCore.MOD_ID, "icon/filter_" + name);
            this.tooltip = Component.translatable("menu.trc-core.filter." + name);
        }

        SideFilter next() {
            return values()[(ordinal() + 1) % values().length];
        }

        /**
         * Sections flagged bothSides pass every mode. Otherwise SERVER keeps the non-client
         * sections and CLIENT keeps the client ones.
         */
        boolean keeps(RawSection raw) {
            return switch (this) {
                case BOTH -> true;
                case SERVER -> !raw.client() || raw.bothSides();
                case CLIENT -> raw.client() || raw.bothSides();
            };
        }
    }

    /**
     * Static, so the chosen mode lasts across screen instances while the class stays loaded.
     */
    private static SideFilter sideFilter = SideFilter.BOTH;

    /**
     * Text boxes in the current body whose typed but uncommitted text must be committed before the
     * widgets are dropped.
     */
    private final List<SettingBox> inputFields = new ArrayList<>();
    /**
     * Redraw closures for the current body's widgets; run after every commit and on value-only
     * syncs.
     */
    private final List<Runnable> valueRefreshers = new ArrayList<>();
    private @Nullable StringWidget titleWidget;
    private @Nullable SpriteIconButton searchButton;
    private final Map<SideFilter, SpriteIconButton> filterButtons = new EnumMap<>(SideFilter.class);
    private @Nullable EditBox searchBox;
    /**
     * Set on the first init only. Later init calls, for instance after a resize, do not request
     * another refresh.
     */
    private boolean searchOpen;
    private String query = "";
    private boolean serverSectionsAllowed;
    /**
     * True while the first sync after opening against a server with the core is still pending;
     * that sync decides serverSectionsAllowed.
     */
    private boolean awaitingRefresh;
    /**
     * Set when the search toggle runs, so mouseClicked can hand focus back to the search box after
     * the click has moved it to the button.
     */
    private boolean searchToggledByClick;
    private boolean opened;
    private @Nullable KeyCapture capture;
    /**
     * Reentrancy guard for refreshValues.
     */
    private boolean refreshing;

    private @Nullable ScrollableLayout bodyScroll;
    /**
     * The widget the ScrollableLayout exposes, kept so rebuildBody can remove it, read its scroll
     * and route focus through it.
     */
    private @Nullable AbstractWidget bodyContainer;

    public TRCGlobalSettingsScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        // clearWidgets already removed the old body, so the reference is dropped. rebuildBody then
        // neither removes it again nor carries over its scroll, and the body starts at scroll 0
        // after a resize.
        clearWidgets();
        this.bodyContainer = null;

        TRCCoreClientSettings.localize();
        ClientSettingsCache.setListener(this);
        // Server sections show at once only if the cache already has some. A later sync can still
        // decide this while awaitingRefresh holds.
        this.serverSectionsAllowed = !ClientSettingsCache.sections().isEmpty();
        if (!opened) {
            opened = true;
            // Only a server with the core is waited for. Against other servers the first sync
            // finds nothing pending and can only turn server sections off.
            awaitingRefresh = ClientSettingsCache.serverHasCore();
            ClientSettingsCache.requestRefresh();
        }

        titleWidget = addRenderableWidget(new StringWidget(screenTitle(), font));

        searchButton = addRenderableWidget(SpriteIconButton.builder(
                        Component.translatable("menu.trc-core.search"), button -> toggleSearch(), true)
                .size(SEARCH_BUTTON_SIZE, SEARCH_BUTTON_SIZE)
                .sprite(SEARCH_SPRITE, 15, 15)
                .build());

        // init recreates the buttons after clearWidgets, so the map is emptied of buttons from the
        // previous layout.
        filterButtons.clear();
        // All three buttons sit at the same spot. updateFilterButtons shows only the active one,
        // so clicking it moves to the next mode.
        for (SideFilter filter : SideFilter.values()) {
            SpriteIconButton button = addRenderableWidget(SpriteIconButton.builder(
                            filter.tooltip, b -> cycleSideFilter(), true)
                    .size(SEARCH_BUTTON_SIZE, SEARCH_BUTTON_SIZE)
                    .sprite(filter.sprite, FILTER_ICON_SIZE, FILTER_ICON_SIZE)
                    .build());
            button.setTooltip(Tooltip.create(filter.tooltip));
            filterButtons.put(filter, button);
        }
        updateFilterButtons();

        rebuildBody();
        repositionElements();
    }

    @Override
    public void removed() {
        // A pending capture is dropped so no binding is written after the screen closes.
        capture = null;

        // A focused box never loses focus on close, so its typed text is committed here or it
        // would be lost.
        for (SettingBox box : inputFields) box.commitIfDirty();

        ClientSettingsCache.setListener(null);
        super.removed();
    }

    private @NotNull Component screenTitle() {
        Component base = Component.translatable("menu.trc-core.settings");
        boolean connected = minecraft != null && minecraft.getConnection() != null;
        // Without a connection, or when the server has the core, the plain title is used.
        // Otherwise a gray note is appended.
        if (!connected || ClientSettingsCache.serverHasCore()) return base;
        return base.copy().append(Component.translatable("menu.trc-core.no_server_core")
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Called by {@link ClientSettingsCache} when fresh settings arrive. {@code structureChanged} is
     * {@code false} when only values changed; the open widgets are then refreshed in place instead of
     * rebuilding the body.
     */
    @Override
    public void onSettingsSynced(boolean structureChanged) {
        // Kept to detect the change from allowed to not allowed, which is the only case that
        // rebuilds the body while server sections are hidden.
        boolean wasAllowed = this.serverSectionsAllowed;
        // The first sync after opening may turn server sections on or off. Later syncs can only
        // turn them off when the cache empties, never back on.
        if (awaitingRefresh) {
            awaitingRefresh = false;
            this.serverSectionsAllowed = !ClientSettingsCache.sections().isEmpty();
        } else if (ClientSettingsCache.sections().isEmpty()) {
            this.serverSectionsAllowed = false;
        }

        updateFilterButtons();

        // With server sections hidden, value refreshers are skipped. The body is rebuilt once,
        // when server sections were just withdrawn.
        if (!serverSectionsAllowed) {
            if (wasAllowed) {
                rebuildBody();
                repositionElements();
            }
            return;
        }

        // Value-only sync: the existing widgets are updated in place, so focus, cursor and scroll
        // stay as they are.
        if (!structureChanged) {
            for (Runnable refresher : valueRefreshers) refresher.run();
            return;
        }
        rebuildBody();
        repositionElements();
        // The rebuild replaced the focused container, so focus goes back to the search box when
        // search is open.
        if (searchBox != null) focusSearch();
    }

    /**
     * The query is cleared both when opening and when closing. Each open creates a fresh EditBox,
     * so earlier text does not return.
     */
    private void toggleSearch() {
        this.query = "";
        this.searchToggledByClick = true;
        if (searchOpen) {
            searchOpen = false;
            searchBox = null;
        } else {
            searchOpen = true;
            searchBox = new EditBox(font, WIDGET_WIDTH, WIDGET_HEIGHT,
                    Component.translatable("menu.trc-core.search"));
            searchBox.setResponder(this::onQueryChanged);
        }
        rebuildBody();
        if (searchBox != null) focusSearch();
    }

    private void onQueryChanged(@NotNull String text) {
        // Ignores calls where the text did not change, so no needless rebuild happens. The same
        // EditBox instance is placed in the new body, so focusSearch can target it again.
        if (text.equals(query)) return;
        query = text;
        rebuildBody();
        focusSearch();
    }

    /**
     * Focus is set at both levels: the screen focuses the scroll container, then the container
     * focuses the search box inside it.
     */
    private void focusSearch() {
        if (searchBox == null || bodyContainer == null) return;
        setFocused(bodyContainer);
        if (bodyContainer instanceof ContainerEventHandler container) {
            container.setFocused(searchBox);
        }
    }

    private void rebuildBody() {
        // The old scroll offset is read before removal and reapplied once the new area is laid
        // out, so filtering or toggling does not jump to the top.
        double scroll = bodyContainer instanceof AbstractScrollArea area ? area.scrollAmount() : 0;
        if (bodyContainer != null) {
            removeWidget(bodyContainer);
            bodyContainer = null;
        }
        // The old widgets are dropped, so refreshers and text boxes that point at them are cleared
        // too, after text still typed in a box is committed. A leftover capture would otherwise
        // write into a button that is no longer shown.
        for (SettingBox box : inputFields) box.commitIfDirty();
        inputFields.clear();
        valueRefreshers.clear();
        capture = null;

        LinearLayout body = LinearLayout.vertical().spacing(SPACING);
        body.defaultCellSetting().alignHorizontallyCenter();

        // The search row leads the body, followed by a section gap, whenever search is open.
        if (searchOpen && searchBox != null) {
            body.addChild(labelled(searchBox, Component.translatable("menu.trc-core.search")));
            body.addChild(SpacerElement.height(SECTION_SPACING));
        }

        boolean firstMod = true;
        // Each entry is one mod group in sorted order, with MOD_SPACING between groups.
        for (Map.Entry<String, List<Section>> mod : collectSections().entrySet()) {
            if (!firstMod) body.addChild(SpacerElement.height(MOD_SPACING));
            firstMod = false;

            boolean firstSection = true;
            Component lastTitle = null;
            for (Section section : mod.getValue()) {
                // Adjacent sections with the same title share one header and no gap. With the same
                // sort key, TRC Core's server section and its local client section both carry
                // coreName as a plain yellow bold title, so they appear as one block.
                boolean continues = section.title().equals(lastTitle);
                if (!firstSection && !continues) body.addChild(SpacerElement.height(SECTION_SPACING));
                firstSection = false;
                lastTitle = section.title();

                if (!continues) {
                    body.addChild(new StringWidget(section.title(), font));
                    body.addChild(SpacerElement.height(TITLE_SPACING));
                }
                addSettings(body, section);
            }
        }

        // The visible height is the space below the header, so the body scrolls once the rows are
        // taller than that.
        bodyScroll = new ScrollableLayout(minecraft, body, contentHeight());
        bodyScroll.setMinWidth(WIDGET_WIDTH);
        // Each widget the layout exposes is added to the screen. The last one visited becomes
        // bodyContainer.
        bodyScroll.visitWidgets(widget -> {
            bodyContainer = widget;
            addRenderableWidget(widget);
        });
        positionBody();

        if (bodyContainer instanceof AbstractScrollArea area) area.setScrollAmount(scroll);
    }

    private void positionBody() {
        if (bodyScroll == null) return;
        bodyScroll.arrangeElements();
        bodyScroll.setMaxHeight(contentHeight());
        // Centred horizontally; the body always starts just below the header.
        bodyScroll.setX((width - bodyScroll.getWidth()) / 2);
        bodyScroll.setY(HEADER_HEIGHT);
    }

    private int contentHeight() {
        // Never shorter than one widget row, e.g. height 40 gives max(20, 40 - 33) = 20.
        return Math.max(WIDGET_HEIGHT, height - HEADER_HEIGHT);
    }

    @Override
    protected void repositionElements() {
        if (titleWidget != null) {
            // The title is rebuilt on every reposition because the connection and the cache's core
            // flag can change while the screen is open.
            titleWidget.setMessage(screenTitle());
            titleWidget.setPosition((width - titleWidget.getWidth()) / 2,
                    (HEADER_HEIGHT - font.lineHeight) / 2);
        }
        for (SpriteIconButton button : filterButtons.values()) {
            // Left edge of the widget column, centred in the header: (33 - 20) / 2 = 6.
            button.setPosition((width - WIDGET_WIDTH) / 2, (HEADER_HEIGHT - WIDGET_HEIGHT) / 2);
        }
        if (searchButton != null) {
            // Right-aligned to the widget column, so the search button mirrors the filter button.
            searchButton.setPosition((width + WIDGET_WIDTH) / 2 - SEARCH_BUTTON_SIZE,
                    (HEADER_HEIGHT - WIDGET_HEIGHT) / 2);
        }
        positionBody();
    }

    /**
     * How one section's settings are previewed, committed and checked for whether they can be reset.
     */
    private record SettingSink(Consumer<Setting> preview, Consumer<Setting> commit, Predicate<Setting> resettable) {
        /**
         * Local holders apply every preview at once through onSettingsChanged. A commit also
         * reports to SettingsAudit and schedules a save.
         */
        static @NotNull SettingSink local(@NotNull ISettingsHolder holder) {
            return new SettingSink(
                    s -> holder.onSettingsChanged(),
                    s -> commitLocal(holder),
                    s -> !s.isDefault());
        }

        /**
         * Server settings are previewed and edited through the cache under the section's mod id.
         * For settings SettingsAudit marks sensitive, resettability comes from the section's
         * hasHiddenChange rather than from comparing the local value to its default.
         */
        static @NotNull SettingSink remote(SettingsSnapshot.@NotNull Section section) {
            return new SettingSink(
                    s -> ClientSettingsCache.preview(section.modId, s),
                    s -> ClientSettingsCache.edit(section.modId, s),
                    s -> SettingsAudit.isSensitive(s)
                            ? section.hasHiddenChange(s.id)
                            : !s.isDefault());
        }
    }

    /**
     * The button waiting for a binding, with its setting and sink. finishCapture, rebuildBody and
     * removed clear it.
     */
    private record KeyCapture(Button button, KeySetting setting, SettingSink sink) {}

    /**
     * serverModId is null for client sections. It is only passed on to IntSlider for its value
     * label.
     */
    private record Section(Component title, List<Setting> settings, SettingSink sink,
                           @Nullable String serverModId) {}

    /**
     * A section before filtering. bothSides marks TRC Core's local client settings, which are
     * listed next to the server sections and match either side.
     */
    private record RawSection(String modId, String displayName, boolean client,
                              List<Setting> settings, SettingSink sink, boolean bothSides) {}

    private void cycleSideFilter() {
        sideFilter = sideFilter.next();
        updateFilterButtons();
        rebuildBody();
        // The rebuild replaces the container holding the search box, so focus is restored when
        // search is open.
        if (searchBox != null) focusSearch();
    }

    /**
     * Only the active mode's button shows, and only while server sections are allowed.
     */
    private void updateFilterButtons() {
        for (Map.Entry<SideFilter, SpriteIconButton> entry : filterButtons.entrySet()) {
            boolean shown = serverSectionsAllowed && entry.getKey() == sideFilter;
            entry.getValue().visible = shown;
            entry.getValue().active = shown;
        }
    }

    private @NotNull Map<String, List<Section>> collectSections() {
        // A case-insensitive TreeMap orders the groups by sortKey. The copy into a LinkedHashMap
        // keeps that order, and within a group the sections keep rawSections order.
        Map<String, List<Section>> sections = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // With server sections hidden, the mode is treated as BOTH, so a SERVER or CLIENT choice
        // left in the static field cannot hide the local sections.
        SideFilter sides = serverSectionsAllowed ? sideFilter : SideFilter.BOTH;

        for (RawSection raw : rawSections()) {
            if (!sides.keeps(raw)) continue;
            List<Setting> visible = filter(raw, needle);
            if (visible.isEmpty()) continue;
            sections.computeIfAbsent(sortKey(raw), ignored -> new ArrayList<>())
                    .add(new Section(sectionTitle(raw.displayName(), raw.client()), visible, raw.sink(),
                            raw.client() ? null : raw.modId()));
        }
        return new LinkedHashMap<>(sections);
    }

    /**
     * TRC Core sorts after every other mod. Mods sharing a display name stay apart by mod id.
     */
    private static @NotNull String sortKey(@NotNull RawSection raw) {
        // E.g. mod "alpha" named "Alpha" gives "0Alpha\nalpha", while TRC Core's key starts with
        // "1", so it sorts after every other mod. The appended id keeps equal display names in
        // separate groups.
        String group = TRCCore.MOD_ID.equals(raw.modId()) ? "1" : "0";
        return group + raw.displayName() + "\n" + raw.modId();
    }

    /**
     * The server's sections when server settings are allowed, then TRC Core's local client settings,
     * then every other registered client-only holder under its mod's metadata name.
     */
    private @NotNull List<RawSection> rawSections() {
        List<RawSection> raw = new ArrayList<>();

        // Starts from the translated section name, falling back to the loader name. A server core
        // section overwrites it with the server's display name, so the local core section gets the
        // same title and merges with it.
        String coreName = Language.getInstance().getOrDefault("trc-core.section.name", displayName(TRCCore.MOD_ID));
        for (SettingsSnapshot.Section section : serverSectionsAllowed ? ClientSettingsCache.sections() : List.<SettingsSnapshot.Section>of()) {
            // Server sections that are null or have no settings are left out entirely.
            if (section.settings == null || section.settings.isEmpty()) continue;
            if (TRCCore.MOD_ID.equals(section.modId)) coreName = section.displayName;
            raw.add(new RawSection(section.modId, section.displayName, false, section.settings,
                    SettingSink.remote(section), false));
        }
        // TRC Core's own client settings are listed only alongside server sections. The loop below
        // skips the core's client registration, so without server sections they do not appear.
        if (serverSectionsAllowed) {
            raw.add(new RawSection(TRCCore.MOD_ID, coreName, false, TRCCoreClientSettings.INSTANCE.getSettings(),
                    SettingSink.local(TRCCoreClientSettings.INSTANCE), true));
        }
        for (Map.Entry<String, ISettingsHolder> entry : SettingsManager.getSettingsManager().getRegisteredMods().entrySet()) {
            // Only holders registered under ids ending in "_client" count, e.g. "alpha_client"
            // becomes mod id "alpha". Holders with no settings are skipped.
            if (!entry.getKey().endsWith(CLIENT_SUFFIX) || TRCCoreClientSettings.MOD_ID.equals(entry.getKey())) continue;
            ISettingsHolder holder = entry.getValue();
            if (holder.getSettings().isEmpty()) continue;
            String modId = entry.getKey().substring(0, entry.getKey().length() - CLIENT_SUFFIX.length());
            raw.add(new RawSection(modId, displayName(modId), true, holder.getSettings(),
                    SettingSink.local(holder), false));
        }
        return raw;
    }

    /**
     * A section whose name, mod id or side label matches keeps all of its settings. Otherwise the
     * section keeps only the settings whose own name or value matches.
     */
    private static @NotNull List<Setting> filter(@NotNull RawSection raw, @NotNull String needle) {
        // An empty query keeps every setting and returns the section's own list.
        if (needle.isEmpty()) return raw.settings();

        // A bothSides section answers to both side words, so "serv" keeps all of TRC Core's local
        // client settings as well as every server section.
        boolean side = raw.bothSides()
                ? contains("client", needle) || contains("server", needle)
                : contains(raw.client() ? "client" : "server", needle);
        boolean wholeSection = contains(raw.displayName(), needle)
                || contains(raw.modId(), needle)
                || side;
        if (wholeSection) return raw.settings();

        List<Setting> matches = new ArrayList<>();
        for (Setting setting : raw.settings()) {
            if (contains(setting.name, needle) || contains(valueText(setting), needle)) matches.add(setting);
        }
        return matches;
    }

    @Contract(pure = true)
    private static boolean contains(@Nullable String haystack, String needle) {
        // The needle is lowercased by the caller. A null haystack never matches.
        return haystack != null && haystack.toLowerCase(Locale.ROOT).contains(needle);
    }

    private static @NotNull String valueText(@NotNull Setting setting) {
        return switch (setting) {
            // Booleans search as "on" or "off", so typing "off" finds disabled switches. A key
            // matches by its stored name or by its display name.
            case BoolSetting b -> b.value ? "on" : "off";
            case IntSetting i -> String.valueOf(i.value);
            case ChoiceSetting c -> hasChoice(c) ? c.values.get(c.index) : "";
            // Sensitive values never become searchable text.
            case StringSetting s -> s.sensitive ? "" : s.value;
            case KeySetting k -> k.value + " " + keyDisplay(k).getString();
            default -> "";
        };
    }

    private static int maxInputLength(@NotNull IntSetting setting) {
        // Room for the longest bound, e.g. min -100 and max 50 give max(4, 2) = 4 characters, and
        // never fewer than 1.
        int digits = Math.max(String.valueOf(setting.minValue).length(), String.valueOf(setting.maxValue).length());
        return Math.max(1, digits);
    }

    private static @NotNull Component sectionTitle(String displayName, boolean client) {
        // Client-only sections wrap the name in a translated label. Server sections show the name
        // as given.
        MutableComponent name = client
                ? Component.translatable("menu.trc-core.section_client", displayName)
                : Component.literal(displayName);
        return name.withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD);
    }

    private static @NotNull String displayName(String modId) {
        // Falls back to the mod id when the loader has no container for it.
        return FabricLoader.getInstance().getModContainer(modId)
                .map(container -> container.getMetadata().getName())
                .orElse(modId);
    }

    /**
     * Each setting type gets a control, a redraw closure in valueRefreshers and a reset row.
     * Settings of other types get no row.
     */
    private void addSettings(LinearLayout body, @NotNull Section section) {
        SettingSink sink = section.sink();
        for (Setting setting : section.settings()) {
            if (setting instanceof BoolSetting bool) {
                // A toggle commits at once, then refreshes every row so reset buttons and views of
                // the same setting stay current.
                Button button = Button.builder(getBoolButtonText(bool), b -> {
                    bool.value = !bool.value;
                    b.setMessage(getBoolButtonText(bool));
                    sink.commit().accept(bool);
                    refreshValues();
                }).width(MAIN_WIDTH).build();
                valueRefreshers.add(() -> button.setMessage(getBoolButtonText(bool)));
                body.addChild(withReset(button, bool, sink, () -> button.setMessage(getBoolButtonText(bool))));
            } else if (setting instanceof ChoiceSetting choice) {
                Button button = Button.builder(getChoiceButtonText(choice), b -> {
                    // With no choices the index stays as it is and the button shows the "none"
                    // label.
                    if (choice.values != null && !choice.values.isEmpty()) {
                        choice.index = (choice.index + 1) % choice.values.size();
                    }
                    b.setMessage(getChoiceButtonText(choice));
                    sink.commit().accept(choice);
                    refreshValues();
                }).width(MAIN_WIDTH).build();
                valueRefreshers.add(() -> button.setMessage(getChoiceButtonText(choice)));
                body.addChild(withReset(button, choice, sink, () -> button.setMessage(getChoiceButtonText(choice))));
            } else if (setting instanceof StringSetting text) {
                // Keystrokes only preview. The commit runs through commitIfDirty on focus loss,
                // Enter, rebuild or close.
                SettingBox box = new SettingBox(font, MAIN_WIDTH, WIDGET_HEIGHT, Component.literal(text.name),
                        () -> sink.commit().accept(text), false);
                // A sensitive value is never put into the box. It starts empty with a hint, and
                // typing writes the new value.
                Supplier<String> shown = () -> text.sensitive ? "" : text.value;

                box.setMaxLength(text.maxLength);
                box.setValue(shown.get());
                if (text.sensitive) {
                    box.setHint(Component.translatable("menu.trc-core.hidden_hint").withStyle(ChatFormatting.DARK_GRAY));
                }
                box.setResponder(value -> {
                    // Programmatic updates through setValueQuietly are ignored here, so a refresh
                    // neither marks the box dirty nor previews.
                    if (box.isApplying()) return;
                    text.value = value;
                    box.markDirty();
                    sink.preview().accept(text);
                    refreshValues();
                });
                inputFields.add(box);
                valueRefreshers.add(() -> {
                    // A focused box is left alone so a refresh never overwrites text the user is
                    // typing.
                    if (!box.isFocused()) box.setValueQuietly(shown.get());
                });
                body.addChild(labelled(
                        withReset(box, text, sink, () -> box.setValueQuietly(shown.get())),
                        Component.literal(text.name)));
            } else if (setting instanceof KeySetting key) {
                Button button = Button.builder(keyText(key), b -> {
                    // The next key or mouse button becomes the binding. The capture is set during
                    // this click, after mouseClicked's capture check, so the click itself is not
                    // taken as the binding.
                    capture = new KeyCapture(b, key, sink);
                    b.setMessage(Component.literal(key.name + ": ")
                            .append(Component.translatable("menu.trc-core.key_waiting")
                                    .withStyle(ChatFormatting.YELLOW)));
                }).width(MAIN_WIDTH).build();
                valueRefreshers.add(() -> {
                    // The capturing button keeps its waiting prompt until finishCapture redraws
                    // it.
                    if (capture == null || capture.button() != button) {
                        button.setMessage(keyText(key));
                    }
                });
                body.addChild(withReset(button, key, sink, () -> button.setMessage(keyText(key))));
            } else if (setting instanceof IntSetting integer) {
                // isInputField chooses a numeric text box over a slider.
                if (integer.isInputField) {
                    SettingBox box = new SettingBox(font, MAIN_WIDTH, WIDGET_HEIGHT, Component.literal(integer.name),
                            () -> sink.commit().accept(integer), true);
                    box.setMaxLength(maxInputLength(integer));
                    box.setValue(String.valueOf(integer.value));
                    box.setResponder(value -> {
                        if (box.isApplying()) return;
                        try {
                            // Text that does not parse, such as "" or "-", changes nothing. Parsed
                            // values are clamped, e.g. in 0..100 typing "250" stores 100 while the
                            // focused box still shows "250".
                            int parsed = Integer.parseInt(value.trim());
                            integer.value = Math.clamp(parsed, integer.minValue, integer.maxValue);
                            box.markDirty();
                            sink.preview().accept(integer);
                            refreshValues();
                        } catch (NumberFormatException ignored) {}
                    });
                    inputFields.add(box);
                    valueRefreshers.add(() -> {
                        if (!box.isFocused()) box.setValueQuietly(String.valueOf(integer.value));
                    });
                    LinearLayout row = withReset(box, integer, sink, () -> box.setValueQuietly(String.valueOf(integer.value)));
                    body.addChild(labelled(row, Component.literal(integer.name)));
                } else {
                    // The slider previews while it moves and commits on release or after a
                    // keyboard change, then refreshes every row.
                    IntSlider slider = new IntSlider(0, 0, MAIN_WIDTH, WIDGET_HEIGHT, integer, section.serverModId(),
                            () -> sink.preview().accept(integer),
                            () -> {
                                sink.commit().accept(integer);
                                refreshValues();
                            });
                    valueRefreshers.add(() -> {
                        // A held slider is not redrawn, so a refresh does not fight the drag.
                        if (!slider.isHeld()) slider.refresh();
                    });
                    body.addChild(withReset(slider, integer, sink, slider::refresh));
                }
            }
        }
    }

    private @NotNull LinearLayout withReset(@NotNull AbstractWidget main, @NotNull Setting setting, @NotNull SettingSink sink,
                                            @NotNull Runnable redrawMain) {
        // Reset writes the default, redraws the main control (boxes quietly, so they do not become
        // dirty), commits and refreshes every row.
        SpriteIconButton reset = SpriteIconButton.builder(
                        Component.translatable("menu.trc-core.reset"),
                        button -> {
                            setting.reset();
                            redrawMain.run();
                            sink.commit().accept(setting);
                            refreshValues();
                        }, true)
                .size(RESET_SIZE, RESET_SIZE)
                .sprite(RESET_SPRITE, RESET_ICON_SIZE, RESET_ICON_SIZE)
                .build();
        // Enabled only when the sink says the setting can be reset; the refresher below re-checks
        // this after every change.
        reset.active = sink.resettable().test(setting);
        reset.setTooltip(Tooltip.create(Component.translatable("menu.trc-core.reset")));
        valueRefreshers.add(() -> reset.active = sink.resettable().test(setting));

        LinearLayout row = LinearLayout.horizontal().spacing(ROW_GAP);
        row.defaultCellSetting().alignVerticallyMiddle();
        row.addChild(main);
        row.addChild(reset);
        return row;
    }

    private void refreshValues() {
        // Nested calls return at once, so a refresher that leads back here cannot recurse.
        if (refreshing) return;
        refreshing = true;
        try {
            for (Runnable refresher : valueRefreshers) refresher.run();
        } finally {
            refreshing = false;
        }
    }

    private @NotNull LinearLayout labelled(@NotNull LayoutElement field, @NotNull Component label) {
        // A left-aligned white label sits above the field.
        LinearLayout wrapper = LinearLayout.vertical().spacing(LABEL_SPACING);
        wrapper.defaultCellSetting().alignHorizontallyLeft();
        wrapper.addChild(new StringWidget(label.copy().withStyle(ChatFormatting.WHITE), font));
        wrapper.addChild(field);
        return wrapper;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Capturing the new binding outranks every other shortcut, including the settings key itself.
        if (capture != null) {
            // Escape stores KeySetting.UNBOUND instead of closing the screen. Any other key stores
            // its InputConstants name.
            finishCapture(event.isEscape() ? KeySetting.UNBOUND : InputConstants.getKey(event).getName());
            return true;
        }
        // Widgets get the key before the close shortcut.
        if (super.keyPressed(event)) {
            // A key handled by a widget clears the pending refocus, so a later click does not pull
            // focus back to the search box.
            searchToggledByClick = false;
            return true;
        }
        // The settings key closes the screen only while no text field has focus, so the key can
        // still be typed into fields.
        if (TRCCoreClient.settingsKey != null && !isEditingInput() && TRCCoreClient.settingsKey.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A pending key capture takes the mouse button as its binding.
        if (capture != null) {
            // The mouse button is stored under its InputConstants mouse name.
            finishCapture(InputConstants.Type.MOUSE.getOrCreate(event.button()).getName());
            return true;
        }
        // Focus clears before widgets see a click outside the focused leaf. A SettingBox losing
        // focus commits its pending text.
        if (!isOverFocused(event.x(), event.y())) clearFocus();
        boolean handled = super.mouseClicked(event, doubleClick);
        // The search toggle's click left focus on its button, so focus moves to the search box
        // afterwards.
        if (searchToggledByClick) {
            searchToggledByClick = false;
            focusSearch();
        }
        return handled;
    }

    /**
     * Whether the pointer is over the deepest focused element; clicks anywhere else clear focus.
     */
    private boolean isOverFocused(double mouseX, double mouseY) {
        GuiEventListener focused = deepestFocused();
        return focused != null && focused.isMouseOver(mouseX, mouseY);
    }

    /**
     * Follows the focus chain through nested containers down to the leaf that actually has focus.
     */
    private @Nullable GuiEventListener deepestFocused() {
        GuiEventListener focused = getFocused();
        while (focused instanceof ContainerEventHandler container && container.getFocused() != null) {
            focused = container.getFocused();
        }
        return focused;
    }

    /**
     * Whether the search box or a setting text field currently has focus.
     */
    private boolean isEditingInput() {
        // Checks the search box and every text field in the current body.
        if (searchBox != null && searchBox.isFocused()) return true;
        for (SettingBox box : inputFields) if (box.isFocused()) return true;
        return false;
    }

    /**
     * Applies a committed local setting, reports it to {@link SettingsAudit} and marks the holder for saving.
     */
    private static void commitLocal(@NotNull ISettingsHolder holder) {
        holder.onSettingsChanged();
        SettingsAudit.localChanged(holder);
        SettingsManager.getSettingsManager().markDirty(holder);
    }

    private @NotNull Component keyText(@NotNull KeySetting setting) {
        return Component.literal(setting.name + ": ").append(keyDisplay(setting)
                .copy()
                .withStyle(setting.isUnbound() ? ChatFormatting.GRAY : ChatFormatting.YELLOW));
    }

    private static @NotNull Component keyDisplay(@NotNull KeySetting setting) {
        if (setting.isUnbound()) return Component.translatable("menu.trc-core.unbound");
        // InputConstants.getKey can throw for names it does not recognise.
        try {
            return InputConstants.getKey(setting.value).getDisplayName();
        } catch (RuntimeException ex) {
            // Unknown key names are shown as stored.
            return Component.literal(setting.value);
        }
    }

    private void finishCapture(@NotNull String keyName) {
        // capture is cleared before refreshValues, so this button's refresher no longer skips it
        // and every view shows the new binding.
        KeyCapture active = capture;
        if (active == null) return;
        capture = null;
        active.setting().value = keyName;
        active.button().setMessage(keyText(active.setting()));
        active.sink().commit().accept(active.setting());
        refreshValues();
    }

    @Contract(pure = true)
    private static boolean hasChoice(@NotNull ChoiceSetting setting) {
        // Guards every values.get(index) on the display paths; out-of-range indexes show "none" or
        // empty search text.
        return setting.values != null
                && !setting.values.isEmpty()
                && setting.index >= 0
                && setting.index < setting.values.size();
    }

    @Contract(pure = true)
    private @NotNull Component getBoolButtonText(@NotNull BoolSetting setting) {
        Component state = setting.value
                ? Component.translatable("menu.trc-core.on").withStyle(ChatFormatting.GREEN)
                : Component.translatable("menu.trc-core.off").withStyle(ChatFormatting.RED);
        return Component.literal(setting.name + ": ").append(state);
    }

    /**
     * Localized for the chat notices choice; any other choice keeps its code-provided value text.
     */
    private static @NotNull MutableComponent choiceValue(@NotNull ChoiceSetting setting) {
        // Callers must check hasChoice first. For the chat notices choice, spaces become
        // underscores in the key, e.g. value "a b" looks up "menu.trc-core.chat_notices.a_b".
        String value = setting.values.get(setting.index);
        return setting == TRCCoreClientSettings.CHAT_NOTICES
                ? Component.translatable("menu.trc-core.chat_notices." + value.replace(' ', '_'))
                : Component.literal(value);
    }

    @Contract(pure = true)
    private @NotNull Component getChoiceButtonText(@NotNull ChoiceSetting setting) {
        MutableComponent currentChoice = hasChoice(setting)
                ? choiceValue(setting)
                : Component.translatable("menu.trc-core.none");
        return Component.literal(setting.name + ": ").append(currentChoice.withStyle(ChatFormatting.YELLOW));
    }

    /**
     * EditBox that tracks uncommitted edits and commits them on focus loss, Enter, rebuild or
     * close. In numeric mode it filters inserted characters.
     */
    private static class SettingBox extends EditBox {
        private final Runnable onCommit;
        private final boolean numeric;
        private boolean dirty;
        private boolean applying;

        SettingBox(Font font, int width, int height, Component message, Runnable onCommit, boolean numeric) {
            super(font, width, height, message);
            this.onCommit = onCommit;
            this.numeric = numeric;
        }

        @Override
        public void insertText(String input) {
            if (!numeric) {
                super.insertText(input);
                return;
            }
            // Keeps digits, plus one leading minus when nothing has been kept yet and the cursor
            // is at 0, e.g. pasting "-1a2" at position 0 inserts "-12", but at position 2 inserts
            // "12".
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c >= '0' && c <= '9') digits.append(c);
                else if (c == '-' && digits.isEmpty() && getCursorPosition() == 0) digits.append(c);
            }
            // Nothing is inserted when every character is rejected.
            if (!digits.isEmpty()) super.insertText(digits.toString());
        }

        void markDirty() {
            dirty = true;
        }

        /**
         * Replaces the text while the responder ignores the change, so the field is not marked dirty.
         */
        void setValueQuietly(String text) {
            // Equal text is left untouched, so nothing in the box changes.
            if (getValue().equals(text)) return;
            applying = true;
            try {
                setValue(text);
            } finally {
                applying = false;
            }
        }

        boolean isApplying() {
            return applying;
        }

        void commitIfDirty() {
            if (!dirty) return;
            // dirty is cleared before the commit runs, so a commit that leads back here cannot run
            // twice.
            dirty = false;
            onCommit.run();
        }

        @Override
        public void setFocused(boolean focused) {
            super.setFocused(focused);
            if (!focused) commitIfDirty();
        }

        @Override
        public boolean keyPressed(@NotNull KeyEvent event) {
            // Enter commits and consumes the key but keeps focus in the box.
            if (event.isConfirmation()) {
                commitIfDirty();
                return true;
            }
            return super.keyPressed(event);
        }
    }

    /**
     * Maps an IntSetting's range onto the slider's 0..1 fraction and snaps values to the step.
     * Dragging only previews; a release after movement or a keyboard change commits.
     */
    private static class IntSlider extends AbstractSliderButton {
        private final IntSetting setting;
        private final @Nullable String serverModId;
        private final Runnable onDrag;
        private final Runnable onCommit;
        private final int step;
        private boolean held;
        private boolean moved;

        IntSlider(int x, int y, int width, int height, IntSetting setting,
                  @Nullable String serverModId, Runnable onDrag, Runnable onCommit) {
            super(x, y, width, height, Component.empty(), toFraction(setting));
            this.setting = setting;
            this.serverModId = serverModId;
            this.onDrag = onDrag;
            this.onCommit = onCommit;
            // milliStep is divided by 1000 with a floor of 1, e.g. 5000 gives 5 and 500 gives 1.
            this.step = Math.max(1, setting.milliStep / 1000);
            updateMessage();
        }

        private static double toFraction(@NotNull IntSetting s) {
            int range = s.maxValue - s.minValue;
            // An empty or inverted range pins the slider at 0. Otherwise e.g. min 10, max 20,
            // value 15 gives 0.5.
            return range <= 0 ? 0.0 : (double) (s.value - s.minValue) / range;
        }

        boolean isHeld() {
            return held;
        }

        void refresh() {
            // value here is the slider's own fraction, recomputed from the setting so the knob
            // matches outside changes.
            this.value = toFraction(setting);
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            // When TRCCoreSettings.isPastTop holds for this section and setting, a translated
            // label replaces the number.
            MutableComponent value = TRCCoreSettings.isPastTop(serverModId, setting)
                    ? Component.translatable("menu.trc-core.value.nobody")
                    : Component.literal(String.valueOf(setting.value));
            setMessage(Component.literal(setting.name + ": ").append(value.withStyle(ChatFormatting.YELLOW)));
        }

        @Override
        protected void applyValue() {
            int range = setting.maxValue - setting.minValue;
            // Worked example: min 0, max 100, step 5 and fraction 0.437 give raw 44, and 44 / 5 =
            // 8.8 rounds to 9, so 45. The clamp catches snaps past a bound, e.g. max 8 and raw 8
            // give 2 * 5 = 10, stored as 8.
            int raw = setting.minValue + (int) Math.round(value * range);

            int snapped = setting.minValue + Math.round((float) (raw - setting.minValue) / step) * step;
            int before = setting.value;
            setting.value = Math.clamp(snapped, setting.minValue, setting.maxValue);
            // Snapping can leave the value unchanged; then nothing is previewed and moved stays as
            // it was.
            if (setting.value == before) return;
            moved = true;
            onDrag.run();
        }

        @Override
        public void onClick(MouseButtonEvent event, boolean doubleClick) {
            // Each press starts a fresh drag that has not moved yet.
            held = true;
            moved = false;
            super.onClick(event, doubleClick);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            int before = setting.value;
            if (!super.keyPressed(event)) return false;
            // Keyboard changes have no release to wait for, so they commit as soon as the value
            // differs.
            if (setting.value != before) onCommit.run();
            return true;
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            // held is cleared before the commit so refreshValues also redraws this slider from the
            // stored, snapped value.
            held = false;
            super.onRelease(event);
            // Changes were only previewed while held; commit once on release.
            if (moved) onCommit.run();
        }
    }
}
