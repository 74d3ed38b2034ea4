package com.ixdevia.student.spike.delivery
