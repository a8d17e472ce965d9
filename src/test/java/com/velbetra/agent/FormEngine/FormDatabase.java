/*
 * Sets up the SQLite schema for the form tests and offers helpers that add rows to it. create must
 * run first: it starts the application globals, installs a KeyResources as MnGlobals' RM, opens
 * the database through SqlHelper and creates empty tables. method, column and element add stored
 * methods, their column descriptions and form element rows through insert. load must follow them
 * so that storage picks up the stored methods.
 */
package com.velbetra.agent.FormEngine;

import android.app.Application;

import com.velbetra.agent.Controls.KeyResources;
import com.velbetra.agent.Helpers.VelbetraApplication;

import SyncClient.Common.SqlHelper;
import SyncClient.MnGlobals;

import jsqlite.Stmt;

/**
 * Test database of the application: stored methods (SQLQuery, SQLQueryColumn), the form element
 * rows of FormElementSettings.List and the data they read.
 */
public final class FormDatabase {

    private FormDatabase() {
    }

    /**
     * Starts the application's globals and database as MnApplication does (without its services),
     * then creates the tables as a sync writes them.
     */
    public static void create(Application app) throws Exception {
        VelbetraApplication.Initialize(app);
        MnGlobals.getInstance().RM = new KeyResources();
        SqlHelper.Init();
        // SQLQuery holds each stored method's SQL under its SelectId; SQLQueryColumn describes
        // that method's columns.
        exec("create table SQLQuery (SelectId text, SelectStmt text)");
        exec("create table SQLQueryColumn (SelectId text, Name text, HdrText text, EditorType text,"
                + " EditMode integer, IsKeyColumn integer, IsHidden integer, ViewOrder integer, Action text)");
        // FormElement holds the element rows that the FormElementSettings.List method selects by
        // FormId.
        exec("create table FormElement (FormId text, ElementId text, ElementType text, MethodName text,"
                + " DisplayField text, Rules text, DependentElements text, ExtendedData text, ValueField text,"
                + " LinkedFormId text, LineOrder integer, ApplicationVersion text)");
        exec("create table Region (RegionId integer, Name text)");
        exec("create table Outlet (OutletId integer, RegionId integer, Name text, Sales integer)");
    }

    private static void exec(String sql) throws Exception {
        SqlHelper.ExecuteNonQuery(sql, false);
    }

    /** Inserts one row; the values are bound as parameters. */
    public static void insert(String table, String columns, Object... values) throws Exception {
        // One placeholder per value, comma separated: three values give "?, ?, ?".
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < values.length; i++)
            marks.append(i == 0 ? "?" : ", ?");
        Stmt stmt = SqlHelper.CreateStatement("insert into " + table + " (" + columns + ") values (" + marks + ")");
        for (int i = 0; i < values.length; i++) {
            // Placeholders are numbered from 1. A null binds SQL NULL and an Integer binds as an
            // integer. Any other value, a Double included, binds as its toString text.
            if (values[i] == null)
                stmt.bind(i + 1);
            else if (values[i] instanceof Integer)
                stmt.bind(i + 1, (Integer) values[i]);
            else
                stmt.bind(i + 1, values[i].toString());
        }
        stmt.step();
        stmt.close();
    }

    public static void method(String selectId, String sql) throws Exception {
        insert("SQLQuery", "SelectId, SelectStmt", selectId, sql);
    }

    public static void column(String selectId, String name, String editorType, int editMode, int isKey, int isHidden, int viewOrder, String action) throws Exception {
        // The column name doubles as its header text.
        insert("SQLQueryColumn", "SelectId, Name, HdrText, EditorType, EditMode, IsKeyColumn, IsHidden, ViewOrder, Action",
                selectId, name, name, editorType, editMode, isKey, isHidden, viewOrder, action);
    }

    public static void element(String formId, String elementId, String type, String method, String displayField,
                               String rules, String dependent, int lineOrder) throws Exception {
        // ExtendedData, ValueField and LinkedFormId are always null here, and ApplicationVersion
        // is an empty string; rows that need other values there must go through insert directly.
        insert("FormElement", "FormId, ElementId, ElementType, MethodName, DisplayField, Rules, DependentElements,"
                        + " ExtendedData, ValueField, LinkedFormId, LineOrder, ApplicationVersion",
                formId, elementId, type, method, displayField, rules, dependent, null, null, null, lineOrder, "");
    }

    /** Loads the stored methods and their column descriptions into the application's storage. */
    public static void load() throws Exception {
        VelbetraApplication.Current().getStorage().initialize();
    }
}
