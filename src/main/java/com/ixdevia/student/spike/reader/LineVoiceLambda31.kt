package com.ixdevia.student.spike.reader
