SELECT NULL AS Activity, NULL AS CAResultView, NULL AS Summary WHERE 0 = 1
