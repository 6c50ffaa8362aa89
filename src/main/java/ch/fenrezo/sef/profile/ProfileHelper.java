/*
 * Decides whether an edited contact differs from the original, so that the profile edit screen
 * posts only when needed. The check runs field by field with a null-aware string comparison.
 */
package ch.fenrezo.sef.profile;

import ch.fenrezo.sef.model.ContactDetail;

public class ProfileHelper
{
  /**
   * Returns true, if data was changed.
   */
  static boolean hasDataChanged(ContactDetail c1, ContactDetail c2)
  {
    // Checks 17 string fields and stops at the first difference. The categories are compared by
    // their codes, not by their display names.
    return isDifferent(c1.getTitle(), c2.getTitle()) ||
      isDifferent(c1.getFirstname(), c2.getFirstname()) ||
      isDifferent(c1.getName(), c2.getName()) ||
      isDifferent(c1.getFunction(), c2.getFunction()) ||

      isDifferent(c1.getPhone(), c2.getPhone()) ||
      isDifferent(c1.getMobile(), c2.getMobile()) ||
      isDifferent(c1.getEmail(), c2.getEmail()) ||

      isDifferent(c1.getCompany(), c2.getCompany()) ||
      isDifferent(c1.getPoBox(), c2.getPoBox()) ||
      isDifferent(c1.getStreet(), c2.getStreet()) ||
      isDifferent(c1.getZip(), c2.getZip()) ||
      isDifferent(c1.getCity(), c2.getCity()) ||
      isDifferent(c1.getCountry(), c2.getCountry()) ||

      isDifferent(c1.getIndustryCode(), c2.getIndustryCode()) ||
      isDifferent(c1.getExportCode(), c2.getExportCode()) ||
      isDifferent(c1.getSizeCode(), c2.getSizeCode()) ||
      isDifferent(c1.getRevenueCode(), c2.getRevenueCode());
  }

  /**
   * Two nulls count as equal, exactly one null counts as different, and otherwise equals decides.
   * For example, null and "" give true, "Bern" and "Bern" give false, and "bern" and "Bern" give
   * true.
   */
  private static boolean isDifferent(String s1, String s2)
  {
    boolean different = false;

    if (s1 != null || s2 != null)
    {
      if (s1 != null && s2 != null)
      {
        if (!s1.equals(s2))
        {
          different = true;
        }
      }
      else
      {
        different = true;
      }
    }

    return different;
  }
}
