/*
 * Defines predicates over Item, each subclass testing one property: priority, title text, label
 * ids, category id, project id or due date. FilterGroup turns a saved Filter into lists of these
 * predicates and combines them, OR within each list and AND across lists, with an optional
 * due-date range checked last. The date filters build DueDate bounds from a day and a separate
 * time of day, taking today's midnight from the device clock. DueDateRangeFilter compares an
 * item's due date against those bounds. AndFilter and OrFilter compose two filters.
 */
package com.talsanix.best.core.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import com.talsanix.best.core.logging.AppLog;
import org.json.JSONArray;

public abstract class ItemFilter {
    public abstract boolean matches(Item item);

    /**
     * Matches an item whose priorityId equals the stored value exactly.
     */
    public static final class PriorityFilter extends ItemFilter {
        private int priority;

        public PriorityFilter(int priority) {
            this.priority = priority;
        }

        @Override
        public boolean matches(Item item) {
            return item.priorityId == priority;
        }
    }

    public static final class TitleFilter extends ItemFilter {
        final private String text;

        public TitleFilter(String text) {
            this.text = text;
        }

        @Override
        public boolean matches(Item item) {
            // Case-insensitive substring test: text "Buy" matches the title "buy milk", and an
            // empty text matches every title.
            String title = item.title.toLowerCase();
            return title.contains(text.toLowerCase());
        }
    }

    public static final class NoteFilter extends ItemFilter {
        final private String labelId;

        public NoteFilter(String labelId) {
            this.labelId = labelId;
        }

        @Override
        public boolean matches(Item item) {
            // An item with no label id list never matches; otherwise the stored id must be one of
            // its label ids.
            if (item.getLabelIds() == null) return false;
            return item.getLabelIds().contains(labelId);
        }
    }

    public static final class LabelFilter extends ItemFilter {
        final private String categoryId;

        public LabelFilter(String categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        public boolean matches(Item item) {
            // Exact, case-sensitive comparison of the item's category id with the stored id.
            return item.getCategoryId().equals(categoryId);
        }
    }

    public static final class ProjectFilter extends ItemFilter {
        final private String projectId;

        public ProjectFilter(String projectId) {
            this.projectId = projectId;
        }

        @Override
        public boolean matches(Item item) {
            // Exact, case-sensitive comparison of the item's project id with the stored id.
            return projectId.equals(item.getProjectId());
        }
    }

    /**
     * Built from a Filter whose categories, projects, labels, priorities and keywords lists must
     * all be non-null, since each is checked with isEmpty.
     */
    public static final class FilterGroup extends ItemFilter {
        final private ArrayList<ItemFilter> labelFilters = new ArrayList<>();
        final private ArrayList<ItemFilter> projectFilters = new ArrayList<>();
        final private ArrayList<ItemFilter> noteFilters = new ArrayList<>();
        final private ArrayList<ItemFilter> priorityFilters = new ArrayList<>();
        final private ArrayList<ItemFilter> titleFilters = new ArrayList<>();
        private ItemFilter dateFilter;

        public FilterGroup(Filter filter) {
            // categories feed LabelFilter, projects ProjectFilter, labels NoteFilter, priorities
            // PriorityFilter and keywords TitleFilter; a null or empty dueDate leaves dateFilter
            // null, so due dates are then not tested.
            if (!filter.categories.isEmpty()) {
                for (String category : filter.categories) {
                    labelFilters.add(new LabelFilter(category));
                }
            }
            if (!filter.projects.isEmpty()) {
                for (String project : filter.projects) {
                    projectFilters.add(new ProjectFilter(project));
                }
            }
            if (!filter.labels.isEmpty()) {
                for (String label : filter.labels) {
                    noteFilters.add(new NoteFilter(label));
                }
            }
            if (!filter.priorities.isEmpty()) {
                for (Number p : filter.priorities) {
                    // Priorities may be any Number; intValue truncates, so 2.7 becomes 2.
                    priorityFilters.add(new PriorityFilter(p.intValue()));
                }
            }
            if (!filter.keywords.isEmpty()) {
                for (String k : filter.keywords) {
                    titleFilters.add(new TitleFilter(k));
                }
            }
            if (filter.dueDate != null) {
                if (!filter.dueDate.isEmpty()) {
                    // The range is resolved once here from the current clock, so a group kept
                    // across midnight keeps the earlier day's bounds.
                    dateFilter = new DueDateRangeFilter(filter.dueDate);
                }
            }
        }

        // An empty group places no restriction; otherwise one match is enough.
        private boolean matchesAny(ArrayList<ItemFilter> filters, Item item) {
            if (!filters.isEmpty()) {
                boolean ok = false;
                for (ItemFilter filter : filters) {
                    if (filter.matches(item)) {
                        ok = true;
                        break;
                    }
                }
                return ok;
            }
            return true;
        }

        @Override
        public boolean matches(Item item) {
            // Every list must pass for the item to match: with categories [A, B] and priorities
            // [1], an item in category B with priority 1 passes, while one in A with priority 2
            // fails at the priority step. Checking stops at the first list that fails.
            if (!matchesAny(labelFilters, item)) return false;
            if (!matchesAny(projectFilters, item)) return false;
            if (!matchesAny(noteFilters, item)) return false;
            if (!matchesAny(priorityFilters, item)) return false;
            if (!matchesAny(titleFilters, item)) return false;
            if (dateFilter != null && !dateFilter.matches(item)) return false;
            return true;
        }
    }

    public static final class AndFilter extends ItemFilter {
        private ItemFilter left;
        private ItemFilter right;

        public AndFilter(ItemFilter left, ItemFilter right) {
            this.left = left;
            this.right = right;
        }

        // Fails only when a present side fails and the other side is present and fails too.
        @Override
        public boolean matches(Item item) {
            if (left != null) {
                if (!left.matches(item)) {
                    if (right != null) {
                        return right.matches(item);
                    }
                    return true;
                }
            }
            return true;
        }
    }

    public static final class OrFilter extends ItemFilter {
        private ItemFilter left;
        private ItemFilter right;

        public OrFilter(ItemFilter left, ItemFilter right) {
            this.left = left;
            this.right = right;
        }

        @Override
        public boolean matches(Item item) {
            return left.matches(item) || right.matches(item);
        }
    }

    /**
     * Matches items whose due date is earlier than the start of today; items without a due date
     * never match.
     */
    public static final class DueTodayFilter extends ItemFilter {

        @Override
        public boolean matches(Item item) {
            if (item.due != null) {
                Date current_date = new Date();
                Calendar cal_today_start = Calendar.getInstance();
                cal_today_start.setTime(current_date);
                // Truncates the current time to 00:00:00.000 to get today's date at midnight.
                cal_today_start.set(Calendar.HOUR_OF_DAY, 0);
                cal_today_start.set(Calendar.MINUTE, 0);
                cal_today_start.set(Calendar.SECOND, 0);
                cal_today_start.set(Calendar.MILLISECOND, 0);
                Calendar cal = Calendar.getInstance();
                // cal supplies only the time of day for the DueDate; zeroing its hour, minute,
                // second and millisecond gives midnight.
                cal.set(0, 0, 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                DueDate todayStart = new DueDate(cal_today_start.getTime(), cal.getTime());
                return item.due.isBefore(todayStart);
            }
            return false;
        }
    }

    /**
     * Matches items due any time today, from 00:00:00 to 23:59:59, by delegating to a
     * DueDateRangeFilter built on each call, so the bounds follow the clock at the moment of the
     * check; items without a due date fail.
     */
    public static final class TodayFilter extends ItemFilter {

        @Override
        public boolean matches(Item item) {
            Date current_date = new Date();
            Calendar cal_today_start = Calendar.getInstance();
            cal_today_start.setTime(current_date);
            cal_today_start.set(Calendar.HOUR_OF_DAY, 0);
            cal_today_start.set(Calendar.MINUTE, 0);
            cal_today_start.set(Calendar.SECOND, 0);
            cal_today_start.set(Calendar.MILLISECOND, 0);
            Calendar cal = Calendar.getInstance();
            cal.set(0, 0, 0, 0, 0, 0);
            cal.set(Calendar.MILLISECOND, 0);
            DueDate start = new DueDate(cal_today_start.getTime(), cal.getTime());
            // Only the time part changes; start and end share the same day.
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            DueDate end = new DueDate(cal_today_start.getTime(), cal.getTime());
            return new DueDateRangeFilter(start, end).matches(item);
        }
    }

    /**
     * Holds optional start and end bounds; a null bound is not checked, and noDueDate switches the
     * test to items that have no due date at all.
     */
    public static final class DueDateRangeFilter extends ItemFilter {
        private DueDate startRange;
        private DueDate endRange;
        private boolean noDueDate = false;

        public DueDateRangeFilter(DueDate startRange, DueDate endRange) {
            this.startRange = startRange;
            this.endRange = endRange;
        }

        /**
         * Named ranges are computed from the current time when the filter is built; each starts
         * today at 00:00 and ends at 23:59:59 on the last day of the range.
         */
        public DueDateRangeFilter(String range) {
            if ("no_due_date".equals(range)) {
                noDueDate = true;
            } else if ("current_day".equals(range)) {
                Date current_date = new Date();
                Calendar cal_today_start = Calendar.getInstance();
                cal_today_start.setTime(current_date);
                cal_today_start.set(Calendar.HOUR_OF_DAY, 0);
                cal_today_start.set(Calendar.MINUTE, 0);
                cal_today_start.set(Calendar.SECOND, 0);
                cal_today_start.set(Calendar.MILLISECOND, 0);
                Calendar cal = Calendar.getInstance();
                cal.set(0, 0, 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startRange = new DueDate(cal_today_start.getTime(), cal.getTime());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                // The end bound reuses today's date with the 23:59:59 time, so current_day spans
                // exactly one calendar day.
                endRange = new DueDate(cal_today_start.getTime(), cal.getTime());
            } else if ("current_week".equals(range)) {
                Date current_date = new Date();
                Calendar cal_today_start = Calendar.getInstance();
                cal_today_start.setTime(current_date);
                cal_today_start.set(Calendar.HOUR_OF_DAY, 0);
                cal_today_start.set(Calendar.MINUTE, 0);
                cal_today_start.set(Calendar.SECOND, 0);
                cal_today_start.set(Calendar.MILLISECOND, 0);
                Calendar cal = Calendar.getInstance();
                cal.set(0, 0, 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startRange = new DueDate(cal_today_start.getTime(), cal.getTime());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                // Moves to the Saturday of the current week in Calendar numbering, where SUNDAY is
                // 1 and SATURDAY is 7: on a Wednesday DAY_OF_WEEK is 4, so 7 - 4 = 3 days are
                // added; on a Saturday none are.
                int add_d = Calendar.SATURDAY;
                int dow = cal_today_start.get(Calendar.DAY_OF_WEEK);
                add_d -= dow;
                cal_today_start.add(Calendar.DAY_OF_MONTH, add_d);
                endRange = new DueDate(cal_today_start.getTime(), cal.getTime());
            } else if ("current_month".equals(range)) {
                Date current_date = new Date();
                Calendar cal_today_start = Calendar.getInstance();
                cal_today_start.setTime(current_date);
                cal_today_start.set(Calendar.HOUR_OF_DAY, 0);
                cal_today_start.set(Calendar.MINUTE, 0);
                cal_today_start.set(Calendar.SECOND, 0);
                cal_today_start.set(Calendar.MILLISECOND, 0);
                Calendar cal = Calendar.getInstance();
                cal.set(0, 0, 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startRange = new DueDate(cal_today_start.getTime(), cal.getTime());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                // Moves to the month's last day: on the 12th of a 30-day month, 30 - 12 = 18 days
                // are added, reaching the 30th.
                int daysInMonth = cal_today_start.getActualMaximum(Calendar.DAY_OF_MONTH);
                int days_diff = daysInMonth - cal_today_start.get(Calendar.DATE);
                cal_today_start.add(Calendar.DAY_OF_MONTH, days_diff);
                endRange = new DueDate(cal_today_start.getTime(), cal.getTime());
            } else if ("next_3_days".equals(range)) {
                Date current_date = new Date();
                Calendar cal_today_start = Calendar.getInstance();
                cal_today_start.setTime(current_date);
                cal_today_start.set(Calendar.HOUR_OF_DAY, 0);
                cal_today_start.set(Calendar.MINUTE, 0);
                cal_today_start.set(Calendar.SECOND, 0);
                cal_today_start.set(Calendar.MILLISECOND, 0);
                Calendar cal = Calendar.getInstance();
                cal.set(0, 0, 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startRange = new DueDate(cal_today_start.getTime(), cal.getTime());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                // Adding 2 days makes the range cover three calendar days including today;
                // next_7_days below adds 6 for the same reason.
                cal_today_start.add(Calendar.DAY_OF_MONTH, 2);
                endRange = new DueDate(cal_today_start.getTime(), cal.getTime());
            } else if ("next_7_days".equals(range)) {
                Date current_date = new Date();
                Calendar cal_today_start = Calendar.getInstance();
                cal_today_start.setTime(current_date);
                cal_today_start.set(Calendar.HOUR_OF_DAY, 0);
                cal_today_start.set(Calendar.MINUTE, 0);
                cal_today_start.set(Calendar.SECOND, 0);
                cal_today_start.set(Calendar.MILLISECOND, 0);
                Calendar cal = Calendar.getInstance();
                cal.set(0, 0, 0, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startRange = new DueDate(cal_today_start.getTime(), cal.getTime());
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);
                cal_today_start.add(Calendar.DAY_OF_MONTH, 6);
                endRange = new DueDate(cal_today_start.getTime(), cal.getTime());
            } else {
                // Custom range given as a JSON array of two millisecond timestamps.
                if (range.isEmpty()) return;
                // A string that is empty or not wrapped in brackets leaves both bounds null, so
                // the filter then passes every item that has a due date.
                if (range.charAt(0) != '[') return;
                if (range.charAt(range.length() - 1) != ']') return;
                try {
                    JSONArray arrDate = new JSONArray(range);
                    Calendar cal = Calendar.getInstance();
                    cal.set(0, 0, 0, 0, 0, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    // The start bound takes the day of the first timestamp at 00:00 and the end
                    // bound the day of the second at 23:59:59.
                    startRange = new DueDate(new Date(arrDate.getLong(0)), cal.getTime());
                    cal.set(Calendar.HOUR_OF_DAY, 23);
                    cal.set(Calendar.MINUTE, 59);
                    cal.set(Calendar.SECOND, 59);
                    endRange = new DueDate(new Date(arrDate.getLong(1)), cal.getTime());
                } catch (Throwable t) {
                    AppLog.logMessage("RangeDate error " + t.getMessage());
                }
            }
        }

        @Override
        public boolean matches(Item item) {
            // With noDueDate set, only items lacking a due date pass and the bounds are ignored;
            // otherwise an item without a due date fails.
            if (noDueDate) return item.due == null;
            if (item.due == null) return false;
            if (startRange != null) {
                if (item.due.isBefore(startRange)) return false;
            }
            if (endRange != null) {
                if (item.due.isAfter(endRange)) return false;
            }
            return true;
        }
    }
}
