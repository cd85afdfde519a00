package unnamed;

import java.text.Collator;
import java.util.Comparator;

/**
 * Comparator for file entries. Directories always come before files; the
 * sort field and direction are given to the constructor.
 */
public final class FileEntryComparator
  implements
    Comparator
{
  public int sortField = 0;
  public boolean ascending = true;                // true: ascending, false: descending.
  private Collator collator = Collator.getInstance(); // locale-specific string comparison

  public FileEntryComparator(int sortField, boolean ascending)
  {
    this.sortField = sortField;
    this.ascending = ascending;
  }

  /**
   * Compare two files based on previously specified criteria.
   * Directories come before files regardless of sort criteria.
   * @param o1 the first object
   * @param o2 the second object
   * @return the result value
   */
  @Override
  public final int compare(Object o1, Object o2)
  {
    // A null entry sorts before a non-null one, and two nulls are equal.
    if (o1 == null)
    {
      if (o2 == null)
      {
        return 0;
      }
      return -1;
    }

    if (o2 == null)
    {
      return 1;
    }

    // call actual comparison routine and return result.
    return compareEntries((FileEntry)o1, (FileEntry)o2, sortField);
  }

  /**
   * Compare two entries by the given field. Directories always sort before
   * files. When the size or date are equal, or group/link details are
   * missing, the comparison falls back to the display name.
   *
   * @param field the sort field used for comparing.
   * @return the result value.
   */
  private int compareEntries(FileEntry from, FileEntry to, int field)
  {
    // The loop lets equal or unusable size, date, group and link keys switch field to 0 and run
    // again, which ends in a name comparison.
    while (true)
    {
      if (from == null && to == null)
      {
        return 0; // completely equal items
      }

      if (from == null)
      {
        return -1;
      }

      if (to == null)
      {
        return 1;
      }

      // The directory-first rule is checked before the field, and ascending never changes it, so
      // folders stay on top in both directions.
      if (from.isDirectory() && !to.isDirectory())
      {
        return -1; // sort the folders first
      }

      if (!from.isDirectory() && to.isDirectory())
      {
        return 1;
      }

      int result;

      switch (field)
      {
        case 1: // size
          if (from.getSize() == to.getSize())
          {
            field = 0; // change sort criteria
            continue;
          }
          if (from.getSize() > to.getSize())
          {
            return (ascending ? 1 : -1);
          }
          return (ascending ? -1 : 1);

        case 3: // modified date
          // Equal dates, or two nulls, fall back to the name.
          if (java.util.Objects.equals(from.getModifiedDate(), to.getModifiedDate()))
          {
            field = 0; // change sort criteria
            continue;
          }
          // A known date sorts after an unknown one before direction is applied.
          if (from.getModifiedDate() != null)
          {
            if (to.getModifiedDate() == null)
            {
              result = 1;
            }
            else
            {
              result = from.getModifiedDate().compareTo(to.getModifiedDate());
            }
            return (ascending ? result : -result);
          }
          if (to.getModifiedDate() == null)
          {
            return 0;
          }
          return (ascending ? -1 : 1);

        case 4: // group
          if (!from.hasDetails() || !to.hasDetails())
          {
            field = 0; // change sort criteria
            continue;

          }

          if (from.getGroup() == null)
          {
            result = (to.getGroup() == null ? 0 : -1);
          }
          else
          if (to.getGroup() == null)
          {
            result = 1;
          }
          else
          {
            result = collator.compare(from.getGroup(), to.getGroup());
          }
          return (ascending ? result : -result);

        case 5: // link
          if (!from.hasDetails() || !to.hasDetails())
          {
            field = 0; // change sort criteria
            continue;

          }

          if (from.getLink() == null)
          {
            result = (to.getLink() == null ? 0 : -1);
          }
          else
          if (to.getLink() == null)
          {
            result = 1;
          }
          else
          {
            result = collator.compare(from.getLink(), to.getLink());
          }
          return (ascending ? result : -result);

        // Prepared sort keys are used only when both entries have one; otherwise both display
        // names are normalized and compared with the collator.
        case 2: // sort keys, else normalized display names
          if (from.hasSortKey() && to.hasSortKey())
          {
            CollationKeys keySource = SiteRegistry.getInstance().getSortKeys();
            result = keySource.sortKey(from).compareTo(keySource.sortKey(to));
            return (ascending ? result : -result);
          }

          String fromKey = CollationKeys.normalize(from.getDisplayName());
          String toKey = CollationKeys.normalize(to.getDisplayName());

          if (fromKey == null)
          {
            result = (toKey == null ? 0 : -1);
          }
          else
          if (toKey == null)
          {
            result = 1;
          }
          else
          {
            result = collator.compare(fromKey, toKey);
          }

          return (ascending ? result : -result);

        // Field 0 and every unknown field value sort by display name.
        default:
          result = collator.compare(from.getDisplayName(), to.getDisplayName());
          return (ascending ? result : -result);
      }
    }
  }
}
