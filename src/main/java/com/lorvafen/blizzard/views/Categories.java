package com.lorvafen.blizzard.views;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Ordered list of category maps; positions follow insertion order.
 */
public class Categories implements Serializable {
    /**
     * Serializing succeeds only if every added map is itself serializable, as HashMap is.
     */
    private ArrayList<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();

    public Categories() {

    }

    /**
     * Добавление категории в список
     *
     * @param map Map<String,String>. Параметры: id - идентификатор категории, name - название категории
     */
    public void addCategory(Map<String, String> map) {
        arrayList.add(map);
    }

    /**
     * Возвращает категорию из списка по её индексу
     *
     * @param position Int. Индекс категории
     * @return Map<String, String>. Параметры: id - идентификатор категории, name - название категории
     */
    public Map<String, String> getCategoryByPosition(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getSize() - 1.
        return arrayList.get(position);
    }

    /**
     * Возвращает размер списка.
     *
     * @return int
     */
    public int getSize() {
        return arrayList.size();
    }
}
