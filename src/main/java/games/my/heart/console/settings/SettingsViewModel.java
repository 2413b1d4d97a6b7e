/*
 * Builds the rows of a settings screen from a Settings object loaded once in the constructor. Each
 * property row reads and writes one settings field through a getter and setter lambda, and every
 * write saves the whole object back through SettingsStorage. Header and property rows report
 * different view types from ItemType, so a list can tell the two row kinds apart.
 */
package games.my.heart.console.settings;

import android.content.Context;

import games.my.heart.console.ui.ListViewItem;
import games.my.heart.console.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class SettingsViewModel {
    private final Context context;
    private final Settings settings;

    SettingsViewModel(Context context) {
        this.context = Objects.requireNonNull(context, "context");
        this.settings = SettingsStorage.load(context);
    }

    /**
     * Returns a fresh list on each call, with each header placed just before its properties; all
     * rows share the one settings instance, so a value set through one row is what its getter
     * returns afterwards.
     */
    List createItems() {
        List items = new ArrayList<>();

        items.add(new HeaderItem("Exception Warning"));
        // The constructor takes a raw Consumer, so each setter lambda is cast to give it a target
        // type that matches the field it writes.
        items.add(new TypedPropertyItem(
                "displayMode",
                () -> settings.exceptionWarning.displayMode,
                (Consumer<ExceptionWarningSettings.DisplayMode>) (value) -> settings.exceptionWarning.displayMode = value,
                ExceptionWarningSettings.DisplayMode.class
        ));

        items.add(new HeaderItem("Log Overlay"));
        items.add(new TypedPropertyItem(
                "enabled",
                () -> settings.overlay.enabled,
                (Consumer<Boolean>) (value) -> settings.overlay.enabled = value,
                boolean.class
        ));
        items.add(new TypedPropertyItem(
                "maxVisibleLines",
                () -> settings.overlay.maxVisibleLines,
                (Consumer<Integer>) (value) -> settings.overlay.maxVisibleLines = value,
                int.class
        ));
        items.add(new TypedPropertyItem(
                "timeout",
                () -> settings.overlay.timeout,
                (Consumer<Float>) (value) -> settings.overlay.timeout = value,
                float.class
        ));

        return items;
    }

    /**
     * Saves the entire settings object, not just the changed field, on each property write.
     */
    private void notifyPropertyChanged() {
        SettingsStorage.save(context, settings);
    }

    enum ItemType {
        HEADER,
        PROPERTY
    }

    abstract static class Item extends ListViewItem {
        private final ItemType type;

        Item(ItemType type) {
            this.type = type;
        }

        @Override
        protected int getItemViewType() {
            // HEADER gives 0 and PROPERTY gives 1, so reordering the enum changes the view type
            // numbers.
            return type.ordinal();
        }
    }

    static class HeaderItem extends Item {
        public final String title;

        HeaderItem(String title) {
            super(ItemType.HEADER);
            this.title = title;
        }
    }

    abstract static class PropertyItem extends Item {
        final String displayName;

        PropertyItem(String name) {
            super(ItemType.PROPERTY);

            // The shown label is derived from the field name rather than stored separately.
            this.displayName = StringUtils.camelCaseToWords(name);
        }

        public abstract Object getValue();
        public abstract void setValue(Object value);
        public abstract Class<?> getType();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    class TypedPropertyItem extends PropertyItem {
        private final Supplier getter;
        private final Consumer setter;
        private final Class type;

        TypedPropertyItem(String name, Supplier getter, Consumer setter, Class type) {
            super(name);

            this.getter = Objects.requireNonNull(getter, "getter");
            this.setter = Objects.requireNonNull(setter, "setter");
            this.type = Objects.requireNonNull(type, "type");
        }

        @Override
        public Object getValue() {
            return getter.get();
        }

        @Override
        public void setValue(Object value) {
            // The field is written before the save, so the stored copy includes the new value.
            setter.accept(value);
            notifyPropertyChanged();
        }

        @Override
        public Class<?> getType() {
            return type;
        }
    }
}
