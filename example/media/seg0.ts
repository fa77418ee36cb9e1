segment 0 of the sample lesson
