/*
 * Orders regions by name with a Persian-locale collator at primary strength, so differences in
 * accents or case do not change the order.
 */
package com.raldanor.doe;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class CustomComparatorRegion implements Comparator<Model_region_info_class>
{
    public int compare(Model_region_info_class left, Model_region_info_class right) {

        Locale persian = new Locale("fa", "IR");
        Collator collator = Collator.getInstance(persian);
        collator.setStrength(Collator.PRIMARY);

        return collator.compare(left.getName(), right.getName());

    }

}
