class Helper {
    companion object {
        /**
         * The key by which MainActivity sorts the parts: the value of the last run of digits in
         * the name, e.g. "movie.part10" gives 10 and "backup.zip.003" gives 3. A name with no
         * digits, or whose last run does not fit in a Long, gives 0.
         */
        fun nameToComparableLong(name: String): Long {
            val digits = Regex("[0-9]+").findAll(name).lastOrNull() ?: return 0
            return digits.value.toLongOrNull() ?: 0
        }
    }
}
