/*
 * Stand-in of the gateway host: the config page's form over stored records. Shows the title and,
 * for each category of each record, one text field per field, labelled from the bundles by
 * "{record class}.{field}"; Save writes the fields back and saves the records.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SRecordInstance;

public class RecordEditForm extends Panel {

    public RecordEditForm(IConfigPage configPage, Object parent, LenientResourceModel title, SRecordInstance[] records) {
        super("configPanel", title);
        add(new Label("title", title));
        Form<Void> form = new Form<>("form") {
            @Override
            protected void onSubmit() {
                for (SRecordInstance record : records) {
                    ((IgnitionWebApp) getApplication()).getContext().getPersistenceInterface().save((PersistentRecord) record);
                }
            }
        };
        add(form);
        RepeatingView categories = new RepeatingView("categories");
        form.add(categories);
        for (SRecordInstance record : records) {
            for (Field member : record.getClass().getFields()) {
                if (Modifier.isStatic(member.getModifiers()) && member.getType() == Category.class) {
                    categories.add(category(categories.newChildId(), (PersistentRecord) record, (Category) get(member)));
                }
            }
        }
    }

    private static WebMarkupContainer category(String id, PersistentRecord record, Category category) {
        WebMarkupContainer box = new WebMarkupContainer(id);
        box.add(new Label("category", new LenientResourceModel(category.key)));
        RepeatingView rows = new RepeatingView("fields");
        box.add(rows);
        String prefix = record.getClass().getSimpleName() + ".";
        for (StringField field : category.fields) {
            WebMarkupContainer row = new WebMarkupContainer(field.name);
            row.add(new Label("label", new LenientResourceModel(prefix + field.name)));
            row.add(new TextField<>("value", new IModel<String>() {
                @Override
                public String getObject() {
                    return record.getString(field);
                }

                @Override
                public void setObject(String value) {
                    record.setString(field, value);
                }
            }));
            row.add(new Label("desc", new LenientResourceModel(prefix + field.name + ".Desc")));
            rows.add(row);
        }
        return box;
    }

    private static Object get(Field member) {
        try {
            return member.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
