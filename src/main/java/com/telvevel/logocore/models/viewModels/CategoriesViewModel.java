/*
 * Loads the category id-to-name map once, for the language reported at construction; a later
 * language change needs a new instance.
 */
package com.telvevel.logocore.models.viewModels;

import com.telvevel.logocore.helpers.LanguageHelper;

import java.util.HashMap;

import app.resources.data.ContentDataSource;

/**
 * Names of the logo categories (brand sectors), in the current language when translated.
 */
public class CategoriesViewModel {

    private final HashMap<Integer, String> names;

    public CategoriesViewModel() {
        names = ContentDataSource.getCategories(LanguageHelper.getLanguage());
    }

    /** Null for an unknown category. */
    public String getNameById(int cid) {
        return names.get(cid);
    }
}
